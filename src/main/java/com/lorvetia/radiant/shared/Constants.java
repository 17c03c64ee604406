package com.lorvetia.radiant.shared;

/**
 * Values shared by the app and its cloud backend. The enum names travel as JSON, and the integer
 * codes of CONTENT_TYPE are stored in the database and sent in RADIANTBase._contentType.
 */
public class Constants {

	public enum CONTENT_TYPE {
		CASE, CASEPACK, TEACHINGFILE, TEST, SERIES;

		private static final String[] TITLES = {"Cases", "Case Packs", "Teaching Files", "Tests", "Series"};

		public static CONTENT_TYPE fromInteger(int i) {
			return values()[i];
		}

		public static Integer toInteger(CONTENT_TYPE type) {
			return type.ordinal();
		}

		/**
		 * The dashboard page title of a content type code.
		 */
		public static String toStringFromInt(int i) {
			return TITLES[i];
		}
	}

	public enum SERVLET_RESPONSE {
		VALID, ADDED, INACTIVE, NOTFOUND, ANONYMOUS, OK
	}

	public enum SUBSCRIPTION_STATUS {
		VALID, EXCEEDED, EXPIRED, FREE
	}

	/**
	 * How the chosen divisions combine: AND (ordinal 0) intersects, OR (ordinal 1) unites.
	 */
	public enum FILTERLINK {
		AND, OR
	}

	public enum SERIESEDITABLE {
		DESCRIPTION, PRESENTATION, FINDINGS, DIAGNOSIS, KEYWORDS, DIVISIONS,
		GROUPNAME, GROUPDESC, GROUPADMIN, GROUPMEMBER
	}

	public enum IMAGEEDITABLE {
		KEYIMAGE
	}
}
