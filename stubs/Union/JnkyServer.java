// Stand-in for the bank's SDK (Union.JnkyServer): CMS (PKCS#7) enveloped data through Bouncy Castle,
// GBK text inside, Base64 outside; the private key comes from a PKCS#12 key store.
package Union;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.util.encoders.Base64;

public class JnkyServer {
	private X509Certificate cer;
	private PrivateKey key;

	public JnkyServer(byte[] cer, byte[] pfx, String pwd) throws Exception {
		this(pfx, pwd);
		this.cer = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(cer));
	}

	public JnkyServer(byte[] pfx, String pwd) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new ByteArrayInputStream(pfx), pwd.toCharArray());
		key = (PrivateKey) store.getKey(store.aliases().nextElement(), pwd.toCharArray());
	}

	// envelope of the text for the certificate
	public String EnvelopData(String text) throws Exception {
		CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
		generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cer));
		CMSEnvelopedData data = generator.generate(new CMSProcessableByteArray(text.getBytes("gbk")),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build());
		return Base64.toBase64String(data.getEncoded());
	}

	// opens an envelope with the private key
	public String DecryptData(String envelope) throws Exception {
		RecipientInformation recipient = new CMSEnvelopedData(Base64.decode(envelope)).getRecipientInfos()
				.getRecipients().iterator().next();
		return new String(recipient.getContent(new JceKeyTransEnvelopedRecipient(key)), "gbk");
	}
}
