/*
 * Mutable holder for the user name and ELO client type returned by getClientInfo(); both
 * implementations shown set the office type.
 */
package de.brivetor.office.connect.data;

public class ClientInfo {
	
	public static final String ELOTYPE_OFFICE = "ELOoffice";
	public static final String ELOTYPE_JAVACLIENT = "ELOjavaclient";
	
	private String userName;
	private String eloType;
	
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEloType() {
		return eloType;
	}

	public void setEloType(String eloType) {
		this.eloType = eloType;
	}
}
