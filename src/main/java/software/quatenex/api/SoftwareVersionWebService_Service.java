/*
 * Client-side entry point for the software version SOAP service. A static block parses the
 * built-in WSDL address once. The constructors that take no URL go through __getWsdlLocation,
 * which rethrows any parse failure. The other constructors accept a caller-supplied WSDL location,
 * and optionally a service name and features. Callers construct the service first, then call
 * getSoftwareVersionWebServicePort to get a proxy that implements SoftwareVersionWebService.
 */
package software.quatenex.api;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "SoftwareVersionWebService", targetNamespace = "http://ws/", wsdlLocation = "http://www.software-versions.example/SoftwareVersionSoap/SoftwareVersionWebService?wsdl")
public class SoftwareVersionWebService_Service
    extends Service
{

    /**
     * After class initialization, exactly one of this field and the exception below is non-null,
     * depending on whether the built-in address parsed.
     */
    private final static URL SOFTWAREVERSIONWEBSERVICE_WSDL_LOCATION;
    private final static WebServiceException SOFTWAREVERSIONWEBSERVICE_EXCEPTION;
    private final static QName SOFTWAREVERSIONWEBSERVICE_QNAME = new QName("http://ws/", "SoftwareVersionWebService");

    static {
        // Locals are used because each static final field can be assigned only once, and only
        // after the try/catch has decided which of the two gets a value.
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://www.software-versions.example/SoftwareVersionSoap/SoftwareVersionWebService?wsdl");
        } catch (MalformedURLException ex) {
            // The failure is wrapped and stored rather than thrown, so loading the class succeeds
            // and the constructors that take their own URL still work.
            e = new WebServiceException(ex);
        }
        SOFTWAREVERSIONWEBSERVICE_WSDL_LOCATION = url;
        SOFTWAREVERSIONWEBSERVICE_EXCEPTION = e;
    }

    /**
     * Uses the built-in WSDL location, and throws the stored WebServiceException if that address
     * could not be parsed.
     */
    public SoftwareVersionWebService_Service() {
        super(__getWsdlLocation(), SOFTWAREVERSIONWEBSERVICE_QNAME);
    }

    public SoftwareVersionWebService_Service(WebServiceFeature... features) {
        super(__getWsdlLocation(), SOFTWAREVERSIONWEBSERVICE_QNAME, features);
    }

    public SoftwareVersionWebService_Service(URL wsdlLocation) {
        super(wsdlLocation, SOFTWAREVERSIONWEBSERVICE_QNAME);
    }

    public SoftwareVersionWebService_Service(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, SOFTWAREVERSIONWEBSERVICE_QNAME, features);
    }

    public SoftwareVersionWebService_Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public SoftwareVersionWebService_Service(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns SoftwareVersionWebService
     */
    @WebEndpoint(name = "SoftwareVersionWebServicePort")
    public SoftwareVersionWebService getSoftwareVersionWebServicePort() {
        // The port QName must match a port defined in the WSDL that this service was built from.
        return super.getPort(new QName("http://ws/", "SoftwareVersionWebServicePort"), SoftwareVersionWebService.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns SoftwareVersionWebService
     */
    @WebEndpoint(name = "SoftwareVersionWebServicePort")
    public SoftwareVersionWebService getSoftwareVersionWebServicePort(WebServiceFeature... features) {
        return super.getPort(new QName("http://ws/", "SoftwareVersionWebServicePort"), SoftwareVersionWebService.class, features);
    }

    private static URL __getWsdlLocation() {
        if (SOFTWAREVERSIONWEBSERVICE_EXCEPTION!= null) {
            throw SOFTWAREVERSIONWEBSERVICE_EXCEPTION;
        }
        return SOFTWAREVERSIONWEBSERVICE_WSDL_LOCATION;
    }

}
