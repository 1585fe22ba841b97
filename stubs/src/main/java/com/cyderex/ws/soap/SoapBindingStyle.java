/*
 * Stand-in for the maker's web-service library (com.cyderex.ws.soap.SoapBindingStyle), which no
 * registry serves: a small working replacement with the members the runtime calls.
 */
package com.cyderex.ws.soap;

/**
 * The SOAP binding styles, with the values a WSDL binding writes for them.
 */
public enum SoapBindingStyle {
	RPC_LITERAL(Message.RPC, BodyUsage.LITERAL),
	DOCUMENT_LITERAL(Message.DOCUMENT, BodyUsage.LITERAL);

	public static final SoapBindingStyle DEFAULT = DOCUMENT_LITERAL;

	/**
	 * The soap:binding style.
	 */
	public enum Message {
		RPC("rpc"), DOCUMENT("document");

		public final String value;

		Message(String value) {
			this.value = value;
		}
	}

	/**
	 * The soap:body use.
	 */
	public enum BodyUsage {
		LITERAL("literal");

		public final String value;

		BodyUsage(String value) {
			this.value = value;
		}
	}

	public final Message message;
	public final BodyUsage bodyUsage;

	SoapBindingStyle(Message message, BodyUsage bodyUsage) {
		this.message = message;
		this.bodyUsage = bodyUsage;
	}

	/**
	 * Reads "RPC_LITERAL", "rpc/literal", "document-literal" and the like; null if unknown.
	 */
	public static SoapBindingStyle get(String value) {
		if (value != null) {
			String name = value.trim().toUpperCase().replaceAll("[^A-Z]+", "_");
			for (SoapBindingStyle style : values()) {
				if (style.name().equals(name)) {
					return style;
				}
			}
		}
		return null;
	}
}
