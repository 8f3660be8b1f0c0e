/*
 * Defines a factory that ties an RDF format, an identifier and a MIME type to a writer built over
 * an output stream.
 */
package org.apache.any23.writer;

import java.io.OutputStream;

import org.openrdf.rio.RDFFormat;

public interface WriterFactory {
   
	public RDFFormat getRdfFormat();
	public String getIdentifier();
	public String getMimeType();
	public FormatWriter getRdfWriter(OutputStream out);
}
