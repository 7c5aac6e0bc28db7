/*
 * Operations of a retrying Bluetooth request task; impl() performs one attempt.
 */
package co.belretor.m2m.ble.task;

public interface BluetoothTaskInterface {
    boolean start();
    void    startSchedule();
    void    terminate();
    void    responseSuccess();
    void    responseFailed();
    void    impl();
}
