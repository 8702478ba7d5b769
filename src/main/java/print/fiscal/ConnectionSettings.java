/*
 * Mutable holder for printer link parameters: network connections use host and port, Bluetooth
 * uses address, channel and secure, and charsetName selects command encoding.
 */
package print.fiscal;

import connection.ConnectionType;

/**
 * Parametry połączenia z drukarkę
 */
public final class ConnectionSettings {
    public ConnectionType connectionType = ConnectionType.NONE;
    public FiscalBrand printerModel = FiscalBrand.NOVITUS;
    public boolean secure = true;

    public String address;
    public int sppChannel;
    public String host;
    public int port;

    /**
     * Nazwa strony kodowej.
     */
    public String charsetName;
}
