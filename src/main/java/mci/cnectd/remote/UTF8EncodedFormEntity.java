/*
 * Adds nothing to UrlEncodedFormEntity: the charset argument alone decides the encoding, and an
 * unknown charset name throws UnsupportedEncodingException from the super constructor.
 */
package mci.cnectd.remote;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;

/**
 * A form body encoded in the given charset (the callers pass UTF-8); UrlEncodedFormEntity labels
 * it Content-Type: application/x-www-form-urlencoded; charset=UTF-8.
 */
public class UTF8EncodedFormEntity extends UrlEncodedFormEntity {

	public UTF8EncodedFormEntity(List<NameValuePair> parameters, String charset) throws UnsupportedEncodingException {
		super(parameters, charset);
	}
}
