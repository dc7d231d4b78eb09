/*
 * Stand-in for the outside remote-console engine (nn.pp.rccore): the SSL socket factories; the
 * device stand-in talks plain TCP, so the factory is only kept.
 */
package nn.pp.rccore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public final class SslService {

    private SSLSocketFactory factory;

    public SSLSocketFactory getDefaultSocketFactory() {
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    /** A factory of its own SSL context, for the station's custom certificates. */
    public SSLSocketFactory getCustomSocketFactory() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            return context.getSocketFactory();
        } catch (Exception e) {
            return getDefaultSocketFactory();
        }
    }

    public void setSocketFactory(SSLSocketFactory factory) {
        this.factory = factory;
    }
}
