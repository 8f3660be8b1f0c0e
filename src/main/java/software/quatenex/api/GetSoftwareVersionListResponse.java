/*
 * JAXB binding for the getSoftwareVersionList response, laid out like the getLastSoftwareList one:
 * a single field, bound by field access, holds the text of the return element, an XML version list
 * kept as a string.
 */
package software.quatenex.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of getSoftwareVersionList: its unqualified return element holds the XML list of versions as text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getSoftwareVersionListResponse", propOrder = {
        "_return"
})
public class GetSoftwareVersionListResponse {

    // Named _return since return is reserved in Java; @XmlElement maps it back to the element
    // name, and propOrder refers to this field name.
    @XmlElement(name = "return")
    protected String _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setReturn(String value) {
        this._return = value;
    }

}
