// Stand-in for httpclientandroidlib's HttpClient.
package ch.boye.httpclientandroidlib.client;

import java.io.IOException;

import org.apache.http.client.methods.HttpUriRequest;

import ch.boye.httpclientandroidlib.HttpResponse;

public interface HttpClient {
	HttpResponse execute(HttpUriRequest request) throws IOException;
}
