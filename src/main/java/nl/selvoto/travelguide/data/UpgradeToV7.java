package nl.selvoto.travelguide.data;

/**
 * Version 7 changed only the server's answers; the tables stay as they are.
 */
public class UpgradeToV7 implements Runnable {

    @Override
    public void run() {
    }
}
