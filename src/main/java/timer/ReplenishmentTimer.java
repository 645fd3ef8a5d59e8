package timer;

public class ReplenishmentTimer {
}
