/*
 * Serializable holder for a debug session's id, the cid of the current request and the cid of the
 * last event, set once by the constructor with no setters.
 */
package kd.bos.kingscript.openapi.debug;

import java.io.Serializable;

/**
 * 保存调试的debugId、当前请求的cid和最后一个事件的cid
 */
public class ProtocolData implements Serializable {

  // 当前debugId
  private String debugId;
  // 当前请求的cid
  private long requestCid;
  // 最后一个事件的cid
  private long lastCid;

  public ProtocolData(String debugId, long requestCid, long lastCid) {
    this.debugId = debugId;
    this.requestCid = requestCid;
    this.lastCid = lastCid;
  }

  public String getDebugId() {
    return debugId;
  }

  public long getRequestCid() {
    return requestCid;
  }

  public long getLastCid() {
    return lastCid;
  }
}
