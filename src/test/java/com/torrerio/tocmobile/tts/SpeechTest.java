package com.torrerio.tocmobile.tts;

import static com.torrerio.tocmobile.JsSide.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.tencent.cloud.libqcloudtts.engine.TtsText;
import com.tencent.cloud.libqcloudtts.engine.UserConfig;
import com.tencent.cloud.libqcloudtts.engine.offlineModule.QCloudOfflineEngine;
import com.torrerio.tocmobile.JsSide;
import com.torrerio.tocmobile.rnutils.SecretTools;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Tencent's offline TTS SDK is the stubs/ stand-in, whose licence check always refuses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeechTest.Decoder.class)
public class SpeechTest {
    private static final String LICENSE = "com.torrerio.tocmobile.audiosyn.license";
    @Rule
    public final JsSide js = new JsSide();
    private SAudioSynthesizer speech;

    /** Plays the device's media decoder: the duration of a 16 kHz mono 16-bit WAV file, none without samples. */
    @Implements(MediaMetadataRetriever.class)
    public static class Decoder extends ShadowMediaMetadataRetriever {
        private String path;

        @Implementation
        @Override
        protected void setDataSource(String path) {
            this.path = path;
        }

        @Implementation
        @Override
        protected String extractMetadata(int keyCode) {
            long samples = new File(path).length() - 44;
            return samples > 0 ? String.valueOf(samples * 1000 / 32000) : null;
        }
    }

    @Before
    public void setUp() {
        speech = js.module("SAudioSynthesizer");
    }

    /** Stands behind the licence check: the engine's own state, as a granted licence leaves it. */
    private static void grantEngine() throws Exception {
        for (String flag : new String[]{"mIsAuth", "mIsInit"}) {
            Field field = QCloudOfflineEngine.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.set(QCloudOfflineEngine.getInstance(), true);
        }
    }

    @Test
    public void initReportsTheRefusedLicenceAsAnEvent() throws Exception {
        JavaOnlyMap keys = JavaOnlyMap.of("licKey", "key", "licPk", "pk", "secretID", "id", "secretKey", "secret");
        assertNull(call(p -> speech.init(keys, p)));
        List<Object> events = js.events(LICENSE);
        assertEquals(1, events.size());
        JavaOnlyMap licence = (JavaOnlyMap) events.get(0);
        assertEquals(false, licence.getBoolean("valid"));
        assertEquals("offline engine licence check failed", licence.getString("message"));
        assertEquals("", licence.getString("expireTime"));
        UserConfig config = UserConfig.getInstance();
        assertArrayEquals(new String[]{"key", "pk", "id", "secret"}, new String[]{config.getOfflineAuthLicKey(),
                config.getOfflineAuthLicPk(), config.getOfflineAuthSecretId(), config.getOfflineAuthSecretKey()});
    }

    @Test
    public void missingKeysArePassedAsEmptyStrings() throws Exception {
        call(p -> speech.init(new JavaOnlyMap(), p));
        UserConfig config = UserConfig.getInstance();
        assertArrayEquals(new String[]{"", "", "", ""}, new String[]{config.getOfflineAuthLicKey(),
                config.getOfflineAuthLicPk(), config.getOfflineAuthSecretId(), config.getOfflineAuthSecretKey()});
    }

    @Test
    public void theVoiceListListsTheVoicesInTheVoiceFolder() throws Exception {
        String dir = call(speech::getAudioResourceDir);
        new File(dir, "f2").mkdirs();
        new File(dir, "M206").mkdirs();
        assertEquals(JavaOnlyArray.of("M206", "f2"), call(speech::getVoiceList));
    }

    @Test
    public void synthesizeResolvesNullWhileTheLicenceIsRefused() throws Exception {
        call(p -> speech.init(new JavaOnlyMap(), p));
        assertNull(call(p -> speech.synthesize(JavaOnlyMap.of("text", "你好"), p)));
        // the engine's -109 reaches JavaScript as the licence event again
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, js.events(LICENSE).size());
    }

    @Test
    public void aGrantedEnginesSamplesComeBackAsAWavWithItsDuration() throws Exception {
        call(p -> speech.init(new JavaOnlyMap(), p));
        grantEngine();
        JavaOnlyMap result = call(p -> speech.synthesize(JavaOnlyMap.of("text", "hi", "speed", 1.5), p));
        assertEquals(1.5f, UserConfig.getInstance().getOfflineSpeed(), 0);
        assertEquals(200.0, result.getDouble("duration"), 0);   // 2 bytes of text, 0.1 s each
        String base64 = result.getString("base64");
        assertTrue(base64.startsWith("data:audio/mp3;base64,"));
        ByteBuffer wav = ByteBuffer.wrap(Base64.decode(base64.substring(22), Base64.NO_WRAP)).order(ByteOrder.LITTLE_ENDIAN);
        int dataLen = 2 * 3200;
        assertEquals(44 + dataLen, wav.capacity());
        assertEquals("RIFF", new String(wav.array(), 0, 4, StandardCharsets.US_ASCII));
        assertEquals(dataLen + 36, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8, StandardCharsets.US_ASCII));
        assertEquals(1, wav.getShort(22));        // mono
        assertEquals(16000, wav.getInt(24));      // sample rate
        assertEquals(32000, wav.getInt(28));      // byte rate
        assertEquals(16, wav.getShort(34));       // bits
        assertEquals(dataLen, wav.getInt(40));

        JavaOnlyMap silence = call(p -> speech.synthesize(JavaOnlyMap.of("text", ""), p));
        assertEquals(0.0, silence.getDouble("duration"), 0);
    }

    @Test
    public void textOver1024CharactersIsRefusedByTheEngine() throws Exception {
        call(p -> speech.init(new JavaOnlyMap(), p));
        grantEngine();
        QCloudOfflineEngine engine = QCloudOfflineEngine.getInstance();
        assertNull(engine.Synthesizer(new TtsText("a".repeat(1024), "ok"), null));
        assertEquals(-112, engine.Synthesizer(new TtsText("a".repeat(1025), "long"), null).getCode());
        assertNull(call(p -> speech.synthesize(JavaOnlyMap.of("text", "a".repeat(1025)), p)));
    }

    @Test
    public void theLicenceIsBackedUpToExternalStorageAndRestoredFromIt() throws Exception {
        shadowOf(js.activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File licence = new File(js.context.getFilesDir(), "qcloud_tts.lic");
        File backup = new File(Environment.getExternalStorageDirectory(), "Android/.config/qcloud_tts.lic");
        Files.write(licence.toPath(), "lic-1".getBytes(StandardCharsets.UTF_8));
        call(p -> speech.init(new JavaOnlyMap(), p));
        assertEquals("lic-1", new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8));

        licence.delete();
        call(p -> speech.init(new JavaOnlyMap(), p));
        assertEquals("lic-1", new String(Files.readAllBytes(licence.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void theTtsSecretWithThePlaceholderKeyIsOneEmptyEntry() throws Exception {
        SecretTools secrets = js.module("SecretTools");
        assertEquals(JavaOnlyArray.of(""), call(secrets::issueTTSSecret));
    }
}
