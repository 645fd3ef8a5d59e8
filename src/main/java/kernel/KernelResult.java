package kernel;

import com.sybelix.core.card.ReturnCode;
import com.sybelix.core.mobilekernel.KernelOutcome;

public final class KernelResult {

	public final ReturnCode returnCode;
	public KernelOutcome kernelInfo;

	public KernelResult(final ReturnCode returnCode) {
		this.returnCode = returnCode;
	}

	public KernelResult(final ReturnCode returnCode, final KernelOutcome kernelOutcome)	{
		this.returnCode = returnCode;
		this.kernelInfo = kernelOutcome;
	}
}
