/*
 * Unchecked exception that records the class and the member name that was refused, so callers can
 * read both back after catching it.
 */
package com.cyderex.rtx.groovy;

public class BlockedMemberException extends RuntimeException {
	private static final long serialVersionUID = 224620267855646289L;
	private Class blockedClass;
	private String memberName;
	
	public BlockedMemberException(Class blockedClass, String memberName) {
		this(blockedClass, memberName, null);
	}
	
	public BlockedMemberException(Class blockedClass, String memberName, String reason) {
		// A non-null reason becomes the message as given; otherwise one is built, so member "exit"
		// of java.lang.System gives "Member 'exit' of class java.lang.System cannot be accessed".
		super(reason != null ? reason :
			(new StringBuffer("Member '").append(memberName)
			.append("' of class ").append(blockedClass.getName()).append(" cannot be accessed")).toString());
		this.blockedClass = blockedClass;
		this.memberName = memberName;
	}

	public Class getBlockedClass() {
		return blockedClass;
	}

	public String getMemberName() {
		return memberName;
	}
}
