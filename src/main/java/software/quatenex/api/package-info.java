/**
 * Sets the default XML namespace for the JAXB-mapped types and elements in this package.
 */
@XmlSchema(namespace = "http://ws/")
package software.quatenex.api;

import javax.xml.bind.annotation.XmlSchema;
