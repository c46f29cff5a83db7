// Stand-in for httpclientandroidlib's MultipartEntityBuilder: hands on to httpmime's.
package ch.boye.httpclientandroidlib.entity.mime;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.content.ContentBody;

public class MultipartEntityBuilder {

	private final org.apache.http.entity.mime.MultipartEntityBuilder b = org.apache.http.entity.mime.MultipartEntityBuilder.create();

	public static MultipartEntityBuilder create() {
		return new MultipartEntityBuilder();
	}

	public MultipartEntityBuilder setMode(HttpMultipartMode mode) {
		b.setMode(org.apache.http.entity.mime.HttpMultipartMode.valueOf(mode.name()));
		return this;
	}

	public MultipartEntityBuilder addPart(String name, ContentBody body) {
		b.addPart(name, body);
		return this;
	}

	public HttpEntity build() {
		return b.build();
	}
}
