/*
 * Writes a request id and a value into a signaling message under keys the caller chooses.
 */
package unnamed;

public final class RequestParams {

    public static void putRequestParams(int requestId, SignalingMessage signalingMsg, String requestIdName, String lastSeqName, String paramValue) {
        signalingMsg.put(requestIdName, requestId);
        signalingMsg.put(lastSeqName, paramValue);
    }
}
