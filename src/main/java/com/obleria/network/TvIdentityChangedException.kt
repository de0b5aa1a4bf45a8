/*
 * Certificate failure thrown when a TV's key no longer matches its stored pin.
 */
package com.obleria.network

import java.security.cert.CertificateException

class TvIdentityChangedException :
    CertificateException("The TV identity has changed. Connection blocked. Verify the TV, then explicitly forget it and pair again.")
