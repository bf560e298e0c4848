package app.keymanager;

/**
 * Names of the key type (1 public, 2 private) and key status (1 valid, 2 revoked, 3 not on server) values,
 * as written to the key database and the logs.
 */
public final class KeyNames {

	public static String typeName(int type) {
		switch (type) {
			case 1:
				return "PUBLIC";
			case 2:
				return "PRIVATE";
			default:
				throw new IllegalArgumentException("Invalid key type " + type);
		}
	}

	public static String statusName(int status) {
		switch (status) {
			case 1:
				return "VALID";
			case 2:
				return "REVOKED";
			case 3:
				return "NOT_ON_SERVER";
			default:
				throw new IllegalArgumentException("Invalid key status " + status);
		}
	}

	public static int typeOf(String name) {
		return "PUBLIC".equals(name) ? 1 : 2;
	}

	public static int statusOf(String name) {
		if ("REVOKED".equals(name)) {
			return 2;
		}
		return "NOT_ON_SERVER".equals(name) ? 3 : 1;
	}
}
