// Stand-in for httpclientandroidlib's SocketConfig: holds an org.apache.http SocketConfig.
package ch.boye.httpclientandroidlib.config;

public class SocketConfig {

	public final org.apache.http.config.SocketConfig config;

	SocketConfig(org.apache.http.config.SocketConfig config) {
		this.config = config;
	}

	public static Builder custom() {
		return new Builder();
	}

	public static class Builder {
		private final org.apache.http.config.SocketConfig.Builder b = org.apache.http.config.SocketConfig.custom();

		public Builder setSoTimeout(int soTimeout) {
			b.setSoTimeout(soTimeout);
			return this;
		}

		public SocketConfig build() {
			return new SocketConfig(b.build());
		}
	}
}
