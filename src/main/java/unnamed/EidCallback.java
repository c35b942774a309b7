/*
 * Reports the result of an EID query: a code and the EID.
 */
package unnamed;

public interface EidCallback {
    void onResult(int resultCode, String eid);
}
