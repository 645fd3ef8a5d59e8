/*
 * Checks server certificates against a given key store. It first asks the platform's default trust
 * manager, built from that key store. If that fails, it orders the received certificates from root
 * to leaf itself and validates them with PKIX, rethrowing the first error on any failure. It then
 * pins the key: the first received certificate's public key must equal that of the key store's
 * "ca" entry. getAcceptedIssuers returns an empty array.
 */
package app.http;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class CertTrustManager implements X509TrustManager {

    private final KeyStore keyStore;
    private final X509TrustManager defaultTrustManager;

    public CertTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {

        this.keyStore = keyStore;
        // Initialising the factory with the key store makes its entries the anchors the default
        // manager checks against.
        TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance("X509");
        trustManagerFactory.init(keyStore);
        this.defaultTrustManager =
                (X509TrustManager)trustManagerFactory.getTrustManagers()[0];
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        try {
            this.defaultTrustManager.checkServerTrusted(certificates,authType);
        }
        catch (CertificateException e)
        {
            // order the received certificates from leaf to root and validate them against the key store
            try
            {

                // Filled from the last slot downward, so the root ends at the end and the leaf at
                // index 0 when the set forms one line.
                X509Certificate[] chain=new X509Certificate[certificates.length];

                List<X509Certificate> list=Arrays.asList(certificates);

                int index=chain.length-1;
                X509Certificate root=null;
                // The root is the first certificate whose issuer is absent from the received set
                // or is itself. For example, given [leaf, intermediate] where the intermediate's
                // issuer was not sent, the leaf's issuer is found and differs, so the search goes
                // on; the intermediate's issuer is not found, so the intermediate becomes the
                // root.
                for (X509Certificate certificate: list) {
                    X509Certificate rootCandidate=null;
                    for (X509Certificate issuer: list){
                        if(issuer.getSubjectDN().equals(certificate.getIssuerDN())) {
                            rootCandidate=issuer;
                            break;
                        }
                    }
                    if(rootCandidate==null || rootCandidate.equals(certificate))
                    {
                        root=certificate;
                        break;
                    }
                }

                chain[index]=root;

                X509Certificate current=root;
                // Each pass finds a certificate issued by the current one, excluding the current
                // one itself, and puts it one slot lower. With [leaf, inter, root] this gives root
                // in slot 2, inter in 1 and leaf in 0. The walk then stops, because the leaf has
                // no child. Slots never reached stay null.
                while (true)
                {
                    X509Certificate child=null;
                    for (X509Certificate candidate: list) {
                        Principal subjectDN=current.getSubjectDN();
                        if(candidate.getIssuerDN().equals(subjectDN) && !candidate.equals(current)) {
                            child=candidate;
                            break;
                        }
                    }
                    if(child==null || index<=0)
                        break;
                    index--;
                    chain[index]=child;
                    current=child;
                }

                CertPathValidator certPathValidator = CertPathValidator.getInstance("PKIX");
                PKIXParameters params=new PKIXParameters(keyStore);
                // Revocation checking is off, so validation needs no CRL or OCSP lookup.
                params.setRevocationEnabled(false);
                certPathValidator.validate(CertificateFactory.getInstance("X509").generateCertPath(Arrays.asList(chain)), params);


            }catch (Exception ex)
            {
                // Any failure while ordering or validating, including a null slot, rethrows the
                // default manager's exception, not the new one.
                throw e;
            }
        }
        // the server certificate's public key must match the "ca" entry of the key store
        try {
            Certificate pinnedCertificate = this.keyStore.getCertificate("ca");
            PublicKey pinnedKey = pinnedCertificate.getPublicKey();
            // Both keys become hex strings of their unsigned encoded bytes, so the comparison is
            // byte for byte.
            String pinnedPublicKey=(new BigInteger(1, pinnedKey.getEncoded())).toString(16);
            PublicKey serverKey=certificates[0].getPublicKey();
            String serverPublicKey=(new BigInteger(1, serverKey.getEncoded())).toString(16);
            if (!pinnedPublicKey.equalsIgnoreCase(serverPublicKey)) {
                throw new CertificateException("checkServerTrusted: Invalid Public key received.");
            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

}
