/*
 * Calls the EDMO SOAP service through Axis2. The constructor registers one out-in operation on an
 * AxisService, wraps it in a ServiceClient aimed at the default endpoint, and sets the matching
 * SOAP action. ws_edmo_get_list then sends the empty element built by Ws_edmo_get_list and turns
 * the reply into a Ws_edmo_get_listResponse. The client and its options are stub state shared by
 * every call, so a changed endpoint holds for all later calls.
 */
package fr.lorlerex.seadatanet.edmo;

import java.rmi.RemoteException;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.OutInAxisOperation;

/**
 * Axis2 client of the EDMO SOAP web service (document/literal, SOAP 1.1). Only the operation
 * ws_edmo_get_list is offered: it returns the list of all EDMO organisations as an XML text.
 */
public class Edmo_webserviceStub extends Stub {

	/** target namespace of the EDMO web service messages */
	public static final String NAMESPACE = "http://seadatanet.maris2.nl/ws_edmo/";

	/** the EDMO web service endpoint used when no other address is set */
	public static final String DEFAULT_ENDPOINT = "http://seadatanet.maris2.nl/ws/ws_edmo.asmx";

	/**
	 * One QName names the operation, the request element and the sendReceive target, so all three
	 * stay in step with the service.
	 */
	private static final QName WS_EDMO_GET_LIST = new QName(NAMESPACE, "ws_edmo_get_list");

	/**
	 * A stub on the default endpoint; change it through {@code _getServiceClient().getOptions().getTo()}.
	 * @throws AxisFault if the Axis2 client cannot be set up
	 */
	public Edmo_webserviceStub() throws AxisFault {
		_service = new AxisService("Edmo_webservice");
		AxisOperation operation = new OutInAxisOperation(WS_EDMO_GET_LIST);
		_service.addOperation(operation);
		// A null configuration context lets Axis2 create a default one; the service built above
		// gives the client its single operation.
		_serviceClient = new ServiceClient(null, _service);
		_serviceClient.getOptions().setTo(new EndpointReference(DEFAULT_ENDPOINT));
		// The action is the namespace joined directly to the operation name; NAMESPACE already
		// ends with a slash, so no separator is added.
		_serviceClient.getOptions().setAction(NAMESPACE + "ws_edmo_get_list");
	}

	/**
	 * Sends the ws_edmo_get_list request to the current endpoint and returns its response.
	 * @throws RemoteException (an AxisFault) if the call fails or the answer is a SOAP fault
	 */
	public Ws_edmo_get_listResponse ws_edmo_get_list(Ws_edmo_get_list request) throws RemoteException {
		try {
			OMElement response = _serviceClient.sendReceive(WS_EDMO_GET_LIST, request.getOMElement(OMAbstractFactory.getOMFactory()));
			return Ws_edmo_get_listResponse.parse(response);
		} finally {
			// This runs even when sendReceive or parse throws, and it runs after parse has read
			// the reply, because the return value is computed first; the transport is thus
			// released before the next call.
			_serviceClient.cleanupTransport();
		}
	}

	/**
	 * Request of ws_edmo_get_list (no parameters).
	 */
	public static class Ws_edmo_get_list {

		/**
		 * The request element.
		 */
		public OMElement getOMElement(OMFactory factory) {
			return factory.createOMElement(WS_EDMO_GET_LIST);
		}
	}

	/**
	 * Response of ws_edmo_get_list: the organisations XML in element ws_edmo_get_listResult.
	 */
	public static class Ws_edmo_get_listResponse {

		private String ws_edmo_get_listResult;

		public String getWs_edmo_get_listResult() {
			return ws_edmo_get_listResult;
		}

		/**
		 * Reads a ws_edmo_get_listResponse element.
		 * @throws AxisFault if it is another element or has no ws_edmo_get_listResult
		 */
		public static Ws_edmo_get_listResponse parse(OMElement element) throws AxisFault {
			// A null reply or an element with another name falls through to the AxisFault below.
			// Only the first ws_edmo_get_listResult child is read, and its text may be empty.
			if (element != null && element.getLocalName().equals("ws_edmo_get_listResponse")) {
				for (Iterator<OMElement> it = element.getChildElements(); it.hasNext();) {
					OMElement child = it.next();
					if (child.getLocalName().equals("ws_edmo_get_listResult")) {
						Ws_edmo_get_listResponse response = new Ws_edmo_get_listResponse();
						response.ws_edmo_get_listResult = child.getText();
						return response;
					}
				}
			}
			throw new AxisFault("unexpected response to ws_edmo_get_list: " + element);
		}
	}
}
