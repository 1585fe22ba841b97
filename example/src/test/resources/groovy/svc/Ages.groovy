package svc

/** A script library of the runtime services test: who counts as an adult. */
class Ages {
	static boolean adult(age) {
		age != null && age.toString().isInteger() && age.toString().toInteger() >= 18
	}
}
