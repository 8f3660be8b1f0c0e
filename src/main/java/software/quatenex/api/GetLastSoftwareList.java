/*
 * Empty JAXB request wrapper for the no-argument getLastSoftwareList operation; it marshals to an
 * element with no children.
 */
package software.quatenex.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getLastSoftwareList")
public class GetLastSoftwareList {


}
