/*
 * Plain mutable bean with no checks; a name that is not in the EDMO_local form is stored as given.
 */
package fr.lorlerex.sismer_tools.csr;

/**
 * One entry (codeEntry) of the CSR code list: its name is the EDMO code and the local CSR
 * identifier joined by an underscore (e.g. "486_X1"), its identifier the central SeaDataNet
 * reference of the cruise summary report.
 */
public class Csr {
	private String name;
	private String identifier;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
}
