/*
 * Declares the SOAP contract that a JAX-WS client proxy implements: two operations, each returning
 * a String. For getSoftwareVersionList the runtime wraps the software argument in a
 * GetSoftwareVersionList element and reads the result from a GetSoftwareVersionListResponse.
 * getLastSoftwareList takes no argument and sends an empty GetLastSoftwareList wrapper. The class
 * names in the wrapper annotations refer to the JAXB classes in this package, so renaming those
 * classes requires updating these annotations.
 */
package software.quatenex.api;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Action;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * The namespace and name tie this interface to the portType in the WSDL, and the namespace matches
 * the one used by the wrapper elements.
 */
@WebService(targetNamespace = "http://ws/", name = "SoftwareVersionWebService")
@XmlSeeAlso({
        // Registering ObjectFactory makes the wrapper element declarations visible to the JAXB
        // context when requests and responses are marshalled.
        ObjectFactory.class
})
public interface SoftwareVersionWebService {


    /**
     * 
     * @param software
     * @return
     *     returns java.lang.String
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getSoftwareVersionList", targetNamespace = "http://ws/", className = "software.quatenex.api.GetSoftwareVersionList")
    @ResponseWrapper(localName = "getSoftwareVersionListResponse", targetNamespace = "http://ws/", className = "software.quatenex.api.GetSoftwareVersionListResponse")
    @Action(input = "http://ws/SoftwareVersionWebService/getSoftwareVersionListRequest", output = "http://ws/SoftwareVersionWebService/getSoftwareVersionListResponse")
    public String getSoftwareVersionList(
            @WebParam(name = "software", targetNamespace = "")
            String software);

    /**
     * 
     * @return
     *     returns java.lang.String
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getLastSoftwareList", targetNamespace = "http://ws/", className = "software.quatenex.api.GetLastSoftwareList")
    @ResponseWrapper(localName = "getLastSoftwareListResponse", targetNamespace = "http://ws/", className = "software.quatenex.api.GetLastSoftwareListResponse")
    @Action(input = "http://ws/SoftwareVersionWebService/getLastSoftwareListRequest", output = "http://ws/SoftwareVersionWebService/getLastSoftwareListResponse")
    public String getLastSoftwareList();

}
