package cc.lorrero.scubalog;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.StringBody;

// Class to build StringBody parts for sending notes that may be null
class StringBodyWithNull extends StringBody {
	public StringBodyWithNull(String notes) throws UnsupportedEncodingException {
		// Null becomes an empty text/plain body.
		super(notes == null ? "" : notes ,ContentType.TEXT_PLAIN.withCharset("UTF-8"));
	}
}
