package dvns.crypt;

import java.math.BigInteger;

/**
 * An RSA public key: the exponent and the modulus.
 */
public interface RSAKey {
    /**
     * The public exponent; together with getN it makes up the whole key, and neither value is
     * checked here.
     */
    BigInteger getE();

    BigInteger getN();
}
