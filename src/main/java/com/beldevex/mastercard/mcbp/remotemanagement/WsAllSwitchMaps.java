package com.beldevex.mastercard.mcbp.remotemanagement;

import com.sybelix.lde.DeleteCardResult;
import com.sybelix.lde.ProvisionSUKResult;
import com.sybelix.lde.Provision_DC_CP_Result;
import com.sybelix.lde.WipeCardResult;

/**
 * Case numbers of the switches over LDE results in RemoteManager.
 */
final class WsAllSwitchMaps {
    static final int[] $SwitchMap$com$shared$lde$Provision_DC_CP_Result = new int[Provision_DC_CP_Result.values().length];
    static final int[] $SwitchMap$com$shared$lde$WipeCardResult = new int[WipeCardResult.values().length];
    static final int[] $SwitchMap$com$shared$lde$DeleteCardResult = new int[DeleteCardResult.values().length];
    static final int[] $SwitchMap$com$shared$lde$ProvisionSUKResult = new int[ProvisionSUKResult.values().length];
    static final int[] imageSaveResults = {1, 2};

    static {
        $SwitchMap$com$shared$lde$Provision_DC_CP_Result[Provision_DC_CP_Result.OK_DC_CREATED.ordinal()] = 1;
        $SwitchMap$com$shared$lde$Provision_DC_CP_Result[Provision_DC_CP_Result.OK_DC_CP_UPDATED.ordinal()] = 2;
        $SwitchMap$com$shared$lde$Provision_DC_CP_Result[Provision_DC_CP_Result.OK_DC_CP_ACTIVATED.ordinal()] = 3;
        $SwitchMap$com$shared$lde$Provision_DC_CP_Result[Provision_DC_CP_Result.ERROR_UNINITIALIZED_LDE.ordinal()] = 4;
        $SwitchMap$com$shared$lde$Provision_DC_CP_Result[Provision_DC_CP_Result.ERROR_INVALID_DC_ID.ordinal()] = 5;
        $SwitchMap$com$shared$lde$Provision_DC_CP_Result[Provision_DC_CP_Result.ERROR_INVALID_DC_CP.ordinal()] = 6;

        $SwitchMap$com$shared$lde$WipeCardResult[WipeCardResult.OK.ordinal()] = 1;
        $SwitchMap$com$shared$lde$WipeCardResult[WipeCardResult.ERROR_CARD_NOT_FOUND.ordinal()] = 2;
        $SwitchMap$com$shared$lde$WipeCardResult[WipeCardResult.ERROR_INVALID_DC_ID.ordinal()] = 3;
        $SwitchMap$com$shared$lde$WipeCardResult[WipeCardResult.ERROR_UNINITIALIZED_LDE.ordinal()] = 4;
        $SwitchMap$com$shared$lde$WipeCardResult[WipeCardResult.INTERNAL_ERROR.ordinal()] = 5;

        $SwitchMap$com$shared$lde$DeleteCardResult[DeleteCardResult.OK.ordinal()] = 1;
        $SwitchMap$com$shared$lde$DeleteCardResult[DeleteCardResult.ERROR_UNINITIALIZED_LDE.ordinal()] = 2;
        $SwitchMap$com$shared$lde$DeleteCardResult[DeleteCardResult.ERROR.ordinal()] = 3;

        $SwitchMap$com$shared$lde$ProvisionSUKResult[ProvisionSUKResult.OK.ordinal()] = 1;
        $SwitchMap$com$shared$lde$ProvisionSUKResult[ProvisionSUKResult.ERROR_CARD_NOT_FOUND.ordinal()] = 2;
        $SwitchMap$com$shared$lde$ProvisionSUKResult[ProvisionSUKResult.ERROR_INVALID_DC_ID.ordinal()] = 3;
        $SwitchMap$com$shared$lde$ProvisionSUKResult[ProvisionSUKResult.ERROR_INVALID_DC_SUK.ordinal()] = 4;
        $SwitchMap$com$shared$lde$ProvisionSUKResult[ProvisionSUKResult.ERROR_UNINITIALIZED_LDE.ordinal()] = 5;
        $SwitchMap$com$shared$lde$ProvisionSUKResult[ProvisionSUKResult.INTERNAL_ERROR.ordinal()] = 6;
    }
}
