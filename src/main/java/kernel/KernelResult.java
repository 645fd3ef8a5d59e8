/*
 * Pairs a fixed ReturnCode with optional, settable kernel output; the one-argument constructor
 * leaves kernelInfo null.
 */
package kernel;

import com.sybelix.core.card.ReturnCode;
import com.sybelix.core.mobilekernel.MobileKernelOutput;

public final class KernelResult {

	public final ReturnCode returnCode;
	public MobileKernelOutput kernelInfo;

	public KernelResult(final ReturnCode returnCode) {
		this.returnCode = returnCode;
	}

	public KernelResult(final ReturnCode returnCode, final MobileKernelOutput kernelOutcome)	{
		this.returnCode = returnCode;
		this.kernelInfo = kernelOutcome;
	}
}
