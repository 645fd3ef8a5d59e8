package com.beldevex.mastercard.mcbp.remotemanagement;

import java.io.Serializable;

public class IssuerConfigItem implements Serializable {
	private static final long serialVersionUID = 3175902867314393591L;
	String name;
	String value;
}
