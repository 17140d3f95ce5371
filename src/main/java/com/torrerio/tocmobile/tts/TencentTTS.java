/*
 * Wraps the TTS library's controller singleton for offline synthesis. Both init methods release
 * any earlier controller, take a fresh instance and point it at the offline resources
 * OfflineResourceManager prepares. They then set auth parameters, from SecretConfig locally or
 * from the given keys checked online, and start the controller in offline mode with the caller's
 * listener. synthesize sets speed, voice and volume on the current controller before each request.
 */
package com.torrerio.tocmobile.tts;

import android.content.Context;

import com.tencent.cloud.libqcloudtts.TtsController;
import com.tencent.cloud.libqcloudtts.TtsError;
import com.tencent.cloud.libqcloudtts.TtsMode;
import com.tencent.cloud.libqcloudtts.TtsResultListener;

public class TencentTTS {
  /**
   * Declared volatile so a controller replaced by an init on one thread is seen by synthesize on
   * another.
   */
  private volatile TtsController mTtsController;

  float mOfflineVolume = 2f;
  float mOfflineSpeed = 1f;
  String mOfflineVoiceType = "f2";
  Context mContext;
  
  public TencentTTS(Context context) {
    mContext = context;
  }

  /**
   * 客户端生成 Auth 参数初始化
   * */
  public void initOfflineLicDoOffline(final TtsResultListener ttsResultListener) {
    // Released first so getInstance builds a new controller that takes the new resource directory
    // and auth parameters.
    TtsController.release();
    mTtsController = TtsController.getInstance();
    // for offline model to check valid
    String offlineResourceDir = OfflineResourceManager.initOfflineResource(mContext);
    // set for offline model
    mTtsController.setOfflineResourceDir(offlineResourceDir);
    SecretConfig secretConfig = new SecretConfig();
    mTtsController.setOfflineAuthParamDoOffline(secretConfig.offline_lic, secretConfig.offline_lic_sign, secretConfig.offline_lic_pk);
    mTtsController.init(mContext, TtsMode.OFFLINE, ttsResultListener);
  }

  /**
   * 离线模型，服务端生成 Auth 参数初始化
   */
  public void initOfflineLicDoOnline(String licKey, String licPk, String secretID, String secretKey,
      final TtsResultListener ttsResultListener) {
    TtsController.release();
    mTtsController = TtsController.getInstance();
    // for offline model to check valid
    String offlineResourceDir = OfflineResourceManager.initOfflineResource(mContext);
    // set for offline model
    mTtsController.setOfflineResourceDir(offlineResourceDir);
    this.mTtsController.setOfflineAuthParamDoOnline(secretID, secretKey, licKey, licPk);
    mTtsController.init(mContext, TtsMode.OFFLINE, ttsResultListener);
  }

  /**
   * 合成
   * */
  public TtsError synthesize(String text, String voiceType, float speed, float volume, String requestId) {
    // Set again on every call because the controller is shared, so one request's voice or speed
    // would otherwise carry into the next. A non-null return means the request was refused;
    // otherwise results arrive through the listener under requestId.
    this.mTtsController.setOfflineVoiceSpeed(speed);
    this.mTtsController.setOfflineVoiceType(voiceType);
    this.mTtsController.setOfflineVoiceVolume(volume);
    return this.mTtsController.synthesize(text, requestId);
  }
}
