package kernel;

// Common base of the card's kernel sessions (Visa ContactlessSession, Mastercard TransactionController).
public abstract class TransactionBase {
}
