package software.quatenex.api;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * These namespaces and local names must match the wrapper names in SoftwareVersionWebService
     * and the WSDL. If they differ, messages no longer bind to these classes.
     */
    private static final QName _GetLastSoftwareList_QNAME = new QName("http://ws/", "getLastSoftwareList");
    private static final QName _GetLastSoftwareListResponse_QNAME = new QName("http://ws/", "getLastSoftwareListResponse");
    private static final QName _GetSoftwareVersionList_QNAME = new QName("http://ws/", "getSoftwareVersionList");
    private static final QName _GetSoftwareVersionListResponse_QNAME = new QName("http://ws/", "getSoftwareVersionListResponse");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: software.quatenex.api
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link GetLastSoftwareList }
     * 
     */
    public GetLastSoftwareList createGetLastSoftwareList() {
        // Each type has two factory methods with the same name. The one with no argument builds
        // the bean. The one taking a bean wraps it as an element.
        return new GetLastSoftwareList();
    }

    /**
     * Create an instance of {@link GetLastSoftwareListResponse }
     * 
     */
    public GetLastSoftwareListResponse createGetLastSoftwareListResponse() {
        return new GetLastSoftwareListResponse();
    }

    /**
     * Create an instance of {@link GetSoftwareVersionList }
     * 
     */
    public GetSoftwareVersionList createGetSoftwareVersionList() {
        return new GetSoftwareVersionList();
    }

    /**
     * Create an instance of {@link GetSoftwareVersionListResponse }
     * 
     */
    public GetSoftwareVersionListResponse createGetSoftwareVersionListResponse() {
        return new GetSoftwareVersionListResponse();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetLastSoftwareList }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://ws/", name = "getLastSoftwareList")
    public JAXBElement<GetLastSoftwareList> createGetLastSoftwareList(GetLastSoftwareList value) {
        // A null scope makes this a global element declaration, so it can be marshalled as a
        // document root.
        return new JAXBElement<GetLastSoftwareList>(_GetLastSoftwareList_QNAME, GetLastSoftwareList.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetLastSoftwareListResponse }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://ws/", name = "getLastSoftwareListResponse")
    public JAXBElement<GetLastSoftwareListResponse> createGetLastSoftwareListResponse(GetLastSoftwareListResponse value) {
        return new JAXBElement<GetLastSoftwareListResponse>(_GetLastSoftwareListResponse_QNAME, GetLastSoftwareListResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetSoftwareVersionList }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://ws/", name = "getSoftwareVersionList")
    public JAXBElement<GetSoftwareVersionList> createGetSoftwareVersionList(GetSoftwareVersionList value) {
        return new JAXBElement<GetSoftwareVersionList>(_GetSoftwareVersionList_QNAME, GetSoftwareVersionList.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetSoftwareVersionListResponse }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://ws/", name = "getSoftwareVersionListResponse")
    public JAXBElement<GetSoftwareVersionListResponse> createGetSoftwareVersionListResponse(GetSoftwareVersionListResponse value) {
        return new JAXBElement<GetSoftwareVersionListResponse>(_GetSoftwareVersionListResponse_QNAME, GetSoftwareVersionListResponse.class, null, value);
    }

}
