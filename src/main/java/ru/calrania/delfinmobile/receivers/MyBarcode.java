/*
 * Holds the one listener that every scanner source sends read codes to.
 */
package ru.calrania.delfinmobile.receivers;

public class MyBarcode {
    public static BarcodeListener barcodeListener;

    public interface BarcodeListener {
        void onBarcode(String barcode);
        void initOnBarcode();
    }
}
