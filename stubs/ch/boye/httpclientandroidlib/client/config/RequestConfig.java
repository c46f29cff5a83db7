// Stand-in for httpclientandroidlib's RequestConfig: holds an org.apache.http RequestConfig.
package ch.boye.httpclientandroidlib.client.config;

public class RequestConfig {

	public final org.apache.http.client.config.RequestConfig config;

	RequestConfig(org.apache.http.client.config.RequestConfig config) {
		this.config = config;
	}

	public static Builder custom() {
		return new Builder();
	}

	public static class Builder {
		private final org.apache.http.client.config.RequestConfig.Builder b = org.apache.http.client.config.RequestConfig.custom();

		public Builder setConnectTimeout(int connectTimeout) {
			b.setConnectTimeout(connectTimeout);
			return this;
		}

		public RequestConfig build() {
			return new RequestConfig(b.build());
		}
	}
}
