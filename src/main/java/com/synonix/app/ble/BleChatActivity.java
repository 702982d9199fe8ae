/*
 * Runs a Bluetooth LE peripheral chat with one connected peer at a time. It opens a GATT server
 * with a write characteristic for inbound bytes and a notify characteristic for outbound bytes,
 * and advertises the service. Inbound writes are reassembled into length-prefixed JSON frames by
 * feed and handled by process, where a plaintext hello exchange derives per-direction AES-GCM keys
 * and a session hash that both users compare on screen. After both sides send an encrypted
 * confirm, text and ack messages flow as sealed frames, and outbound frames pass through enqueue
 * and pump one 20-byte notification at a time. GATT callbacks post onto the main-looper handler,
 * and reset clears all session state between connections.
 */
package com.synonix.app.ble;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BleChatActivity extends Activity {
    /**
     * rx is the characteristic the peer writes into, tx the one this side notifies on, and cccd is
     * the standard Client Characteristic Configuration descriptor the peer writes to subscribe.
     */
    final UUID service = UUID.fromString("52c3b030-2240-4c92-95d8-3b09b6d6be00");
    final UUID rx = UUID.fromString("52c3b030-2240-4c92-95d8-3b09b6d6be01");
    final UUID tx = UUID.fromString("52c3b030-2240-4c92-95d8-3b09b6d6be02");
    final UUID cccd = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * GATT server callbacks arrive off the main thread; posting through this handler keeps every
     * change to session, counters and queue on one thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds bytes of a frame that is split across several writes until its full length has
     * arrived.
     */
    final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    /**
     * Whole framed messages waiting to be sliced; pump takes them in FIFO order.
     */
    final ArrayDeque<byte[]> queue = new ArrayDeque<>();
    TextView status, code;
    LinearLayout rows;
    EditText input;
    Button send, confirm;
    BluetoothGattServer server;
    BluetoothLeAdvertiser advertiser;
    BluetoothGattCharacteristic outgoing;
    BluetoothDevice peer;
    KeyPair pair;
    /**
     * sending is the frame currently being sliced and offset is the index of its next unsent byte.
     */
    byte[] ownNonce, sendKey, receiveKey, sending;
    String session;
    /**
     * sendSeq is the last counter used outbound and receiveSeq the highest counter accepted
     * inbound; starting at 0 makes 1 the first valid value in both directions.
     */
    long sendSeq = 0, receiveSeq = 0;
    int offset;
    boolean ownConfirmed = false, peerConfirmed = false, started = false;
    /**
     * Maps an outgoing message id to its row until the matching ack arrives.
     */
    final Map<String, TextView> pending = new HashMap<>();
    /**
     * Ids of texts already shown, so a retransmitted text is acked again but not displayed twice.
     */
    final Set<String> received = new HashSet<>();
    /**
     * Rolling event log that record rewrites to disk in full after each new entry.
     */
    final JSONArray events = new JSONArray();

    /**
     * Logs only a SHA-256 hex digest and the UTF-8 byte count of the body, never the text itself;
     * a null body logs the event without those fields, and any failure is swallowed.
     */
    void record(String kind, String id, String body) {
        try {
            JSONObject event = new JSONObject()
                .put("kind", kind).put("id", id).put("session", session)
                .put("at", System.currentTimeMillis());
            if (body != null) {
                event.put("sha256", hex(hash(body.getBytes(StandardCharsets.UTF_8))))
                    .put("utf8Bytes", body.getBytes(StandardCharsets.UTF_8).length);
            }
            events.put(event);
            // Keeps the newest 300 entries; the 301st append drops the oldest.
            if (events.length() > 300) events.remove(0);
            Files.write(new File(getExternalFilesDir(null), "ble-v2-events.json").toPath(),
                events.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }

    /**
     * Overwrites a small status file with the current session hash and both confirmation flags;
     * called after the handshake and on every confirmation change.
     */
    void checkpoint() {
        try {
            JSONObject checkpoint = new JSONObject()
                .put("session", session)
                .put("ownConfirmed", ownConfirmed)
                .put("peerConfirmed", peerConfirmed)
                .put("at", System.currentTimeMillis());
            Files.write(new File(getExternalFilesDir(null), "ble-v2-status.json").toPath(),
                checkpoint.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }
    /**
     * NO_WRAP keeps the Base64 on one line so it embeds cleanly inside a JSON string.
     */
    String b64(byte[] data) { return Base64.encodeToString(data, Base64.NO_WRAP); }
    byte[] un64(String value) { return Base64.decode(value, Base64.DEFAULT); }
    void state(String message) { ui(() -> status.setText(message)); }
    void ui(Runnable action) { runOnUiThread(action); }
    /**
     * Scales density-independent units to pixels and truncates, so with density 2.75, dp(16) is
     * 44.
     */
    int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density); }
    GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }
    int surface, foreground, secondary, container, accent, onAccent;
    /**
     * Picks a light or dark palette from the night-mode bit; on API 31 and up the accent follows
     * the system accent color instead of the fixed one.
     */
    void configureColors() {
        boolean dark = (getResources().getConfiguration().uiMode
            & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
            == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        surface = dark ? 0xFF141218 : 0xFFFFF7FF;
        foreground = dark ? 0xFFE6E1E5 : 0xFF1D1B20;
        secondary = dark ? 0xFFCAC4D0 : 0xFF49454F;
        container = dark ? 0xFF2B2930 : 0xFFECE6F0;
        accent = dark ? 0xFFD0BCFF : 0xFF6750A4;
        onAccent = dark ? 0xFF381E72 : 0xFFFFFFFF;
        if (Build.VERSION.SDK_INT >= 31) {
            accent = getColor(dark ? android.R.color.system_accent1_200
                : android.R.color.system_accent1_600);
            onAccent = dark ? 0xFF1D1B20 : 0xFFFFFFFF;
        }
    }

    /**
     * Builds the whole screen in code and calls start at the end, so advertising begins as soon as
     * the screen appears.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureColors();
        getWindow().setStatusBarColor(surface);
        getWindow().setNavigationBarColor(surface);
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(12), dp(16), dp(10));
        root.setBackgroundColor(surface);
        setContentView(root);
        // Re-adds the base padding on top of the bar and keyboard insets on every inset change, so
        // the composer stays above the soft keyboard.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            // API 30 and up combine system bars and IME insets; older releases use the system
            // window insets for the same result.
            if (Build.VERSION.SDK_INT >= 30) {
                android.graphics.Insets bars = insets.getInsets(
                    android.view.WindowInsets.Type.systemBars()
                        | android.view.WindowInsets.Type.ime());
                view.setPadding(dp(16) + bars.left, dp(12) + bars.top,
                    dp(16) + bars.right, dp(10) + bars.bottom);
            } else {
                view.setPadding(dp(16) + insets.getSystemWindowInsetLeft(),
                    dp(12) + insets.getSystemWindowInsetTop(),
                    dp(16) + insets.getSystemWindowInsetRight(),
                    dp(10) + insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        root.requestApplyInsets();

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = new TextView(this);
        back.setText("‹ 返回");
        back.setTextColor(accent);
        back.setTextSize(17);
        back.setPadding(0, dp(10), dp(16), dp(10));
        back.setOnClickListener(view -> finish());
        bar.addView(back);
        TextView title = new TextView(this);
        title.setText("附近聊天");
        title.setTextColor(foreground);
        title.setTextSize(21);
        bar.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView reconnect = new TextView(this);
        reconnect.setText("连接");
        reconnect.setTextColor(accent);
        reconnect.setTextSize(16);
        // stop clears started, which lets the following start rebuild the server and advertising
        // from scratch.
        reconnect.setOnClickListener(view -> {
            stop();
            start();
        });
        bar.addView(reconnect);
        root.addView(bar);

        status = new TextView(this);
        status.setTextColor(secondary);
        status.setTextSize(12);
        status.setPadding(0, dp(6), 0, dp(10));
        root.addView(status);

        code = new TextView(this);
        code.setTextColor(0xFF56DCC5);
        code.setTextSize(23);
        code.setGravity(Gravity.CENTER);
        root.addView(code);

        confirm = new Button(this);
        confirm.setText("核对两端验证码一致后确认");
        confirm.setTextColor(onAccent);
        confirm.setBackground(shape(accent, 14));
        confirm.setEnabled(false);
        // ownConfirmed is set before sealing, so refreshReady sees it; if sealing throws, fail
        // drops the connection.
        confirm.setOnClickListener(view -> {
            try {
                ownConfirmed = true;
                seal(new JSONObject().put("kind", "confirm").put("session", session));
                refreshReady();
            } catch (Exception fault) { fail("确认失败"); }
        });
        root.addView(confirm, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setPadding(0, dp(10), 0, dp(10));
        scroll.addView(rows);
        // Weight 1 with zero height makes the message list take all space left between header and
        // composer.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        TextView hello = new TextView(this);
        hello.setText("和身边的人聊一聊\n\n在 iPhone 打开「附近聊天」，核对验证码后即可开始。无需登录或互联网。");
        hello.setTextColor(secondary);
        hello.setTextSize(16);
        hello.setGravity(Gravity.CENTER);
        hello.setPadding(dp(14), dp(70), dp(14), dp(40));
        // This placeholder has no tag; addRow uses that to remove it when the first message row is
        // added.
        rows.addView(hello);

        LinearLayout composer = new LinearLayout(this);
        composer.setGravity(Gravity.BOTTOM);
        input = new EditText(this);
        input.setHint("输入消息…");
        input.setHintTextColor(secondary);
        input.setTextColor(foreground);
        input.setTextSize(16);
        input.setPadding(dp(14), dp(10), dp(14), dp(10));
        input.setBackground(shape(container, 22));
        input.setMinLines(1);
        input.setMaxLines(5);
        composer.addView(input, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        send = new Button(this);
        send.setText("发送");
        send.setTextColor(onAccent);
        send.setBackground(shape(accent, 22));
        send.setEnabled(false);
        send.setOnClickListener(view -> sendText(input.getText().toString()));
        LinearLayout.LayoutParams sendLayout =
            new LinearLayout.LayoutParams(dp(68), dp(48));
        sendLayout.setMargins(dp(8), 0, 0, 0);
        composer.addView(send, sendLayout);
        root.addView(composer);
        TextView notice = new TextView(this);
        notice.setText("两台手机需停留此页 · 本次记录仅在内存中保存\n评估版请勿发送敏感内容");
        notice.setTextColor(secondary);
        notice.setTextSize(10);
        notice.setGravity(Gravity.CENTER);
        notice.setPadding(0, dp(7), 0, 0);
        root.addView(notice);
        start();
    }

    /**
     * Request code 28 matches the one used in start; only the first result is checked before
     * retrying start.
     */
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code == 28) {
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) start();
            else state("未获得附近设备权限，请在设置中允许后重试");
        }
    }
    @Override public void onDestroy() { stop(); super.onDestroy(); }

    /**
     * Does nothing while already started. On API 31 and up it first needs advertise and connect
     * permissions, asking for them and returning; onRequestPermissionsResult calls it again.
     * Advertising does not begin here but in onServiceAdded, once the server has registered the
     * service. Any failure shows its message and tears everything down through stop.
     */
    void start() {
        if (started) return;
        if (Build.VERSION.SDK_INT >= 31 &&
            (checkSelfPermission("android.permission.BLUETOOTH_ADVERTISE") != PackageManager.PERMISSION_GRANTED ||
             checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED)) {
            state("请允许附近设备权限"); requestPermissions(new String[]{
                "android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_CONNECT"}, 28); return; }
        try {
            BluetoothManager manager = getSystemService(BluetoothManager.class);
            BluetoothAdapter adapter = manager.getAdapter();
            if (adapter == null || !adapter.isEnabled()) throw new Exception("请开启蓝牙");
            advertiser = adapter.getBluetoothLeAdvertiser();
            if (advertiser == null) throw new Exception("设备不支持 BLE 广播");
            // The callback passed here receives connection changes, writes and notification
            // completions for the whole session.
            server = manager.openGattServer(this, callback);
            if (server == null) throw new Exception("GATT 服务不可用");
            BluetoothGattService gattService = new BluetoothGattService(service,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
            // Write-only characteristic carrying inbound frame bytes from the peer.
            gattService.addCharacteristic(new BluetoothGattCharacteristic(rx,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
            outgoing = new BluetoothGattCharacteristic(tx,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
            // The descriptor lets the peer subscribe to notifications on the outgoing
            // characteristic.
            outgoing.addDescriptor(new BluetoothGattDescriptor(cccd,
                BluetoothGattDescriptor.PERMISSION_READ
                    | BluetoothGattDescriptor.PERMISSION_WRITE));
            gattService.addCharacteristic(outgoing);
            started = true;
            // addService completes asynchronously; a false return throws, and stop then clears
            // started again.
            if (!server.addService(gattService)) throw new Exception("服务添加失败");
            state("正在启动蓝牙广播…");
        } catch (Exception fault) { state(fault.getMessage()); stop(); }
    }

    /**
     * Clears keys, counters, buffers and dedupe ids, and marks every still-pending sent row as
     * unconfirmed before forgetting it. The UI part is posted, so it runs on the UI thread even
     * when reset is called from elsewhere.
     */
    void reset() {
        receiveKey = sendKey = null; session = null; pair = null;
        receiveSeq = sendSeq = 0; peerConfirmed = false; ownConfirmed = false;
        incoming.reset(); queue.clear(); sending = null; received.clear();
        pending.values().forEach(item -> item.append("\n未确认送达"));
        // Code and confirm come back for the next session, after a confirmed one hid them.
        pending.clear(); ui(() -> { confirm.setEnabled(false); send.setEnabled(false); code.setText("");
            code.setVisibility(View.VISIBLE); confirm.setVisibility(View.VISIBLE); });
    }

    /**
     * Stops advertising and closes the server; a SecurityException means the permission was
     * withdrawn, and the state is still cleared afterwards.
     */
    void stop() {
        try {
            if (advertiser != null) advertiser.stopAdvertising(advertising);
            if (server != null) server.close();
        } catch (SecurityException ignored) { state("蓝牙权限已关闭"); }
        started = false; peer = null; reset();
    }

    /**
     * Shows the message and cancels the peer connection; fail itself does not clear session state,
     * which the DISCONNECTED branch of the server callback resets.
     */
    void fail(String message) {
        state(message);
        try { if (peer != null && server != null) server.cancelConnection(peer); }
        catch (SecurityException ignored) { state("蓝牙权限已关闭"); }
    }

    final AdvertiseCallback advertising = new AdvertiseCallback() {
        @Override public void onStartSuccess(AdvertiseSettings settings) {
            state("等待 iPhone 连接；请在 iPhone 打开「附近聊天」");
        }
        @Override public void onStartFailure(int error) { state("广播失败：" + error); }
    };

    final BluetoothGattServerCallback callback = new BluetoothGattServerCallback() {
        // Starts connectable, low-latency advertising with the service UUID only after the service
        // is registered, so a scanner that connects finds the characteristics.
        @Override public void onServiceAdded(int status, BluetoothGattService service) {
            if (status == BluetoothGatt.GATT_SUCCESS)
                advertiser.startAdvertising(new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setConnectable(true).build(),
                    new AdvertiseData.Builder().addServiceUuid(new ParcelUuid(BleChatActivity.this.service)).build(),
                    advertising);
            else state("添加服务失败");
        }
        @Override public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            // A connecting device other than the current peer is cancelled; otherwise state is
            // reset and a fresh P-256 key pair and 32-byte random nonce are made for this
            // connection, ready for the peer's hello.
            handler.post(() -> {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Only one peer at a time; any other device is dropped.
                    if (peer != null && !peer.equals(device)) {
                        try { server.cancelConnection(device); } catch (SecurityException e) { state("蓝牙权限已关闭"); } return;
                    }
                    reset(); peer = device;
                    try {
                        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                        generator.initialize(new ECGenParameterSpec("secp256r1"));
                        pair = generator.generateKeyPair();
                        ownNonce = new byte[32]; new SecureRandom().nextBytes(ownNonce);
                        state("已连接，正在交换临时公钥…");
                    } catch (Exception e) { fail("临时密钥生成失败"); }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED && device.equals(peer)) {
                    reset(); peer = null; state("连接已断开，未收到回执的消息不能视为送达；可重新连接");
                }
            });
        }
        @Override public void onDescriptorWriteRequest(BluetoothDevice device, int id,
            BluetoothGattDescriptor descriptor, boolean prepared, boolean response, int offset, byte[] value) {
            // Subscription writes get a success reply unless they are prepared or offset writes;
            // the written value itself is not kept.
            if (response) try { server.sendResponse(device, id, prepared || offset != 0 ?
                BluetoothGatt.GATT_FAILURE : BluetoothGatt.GATT_SUCCESS, offset, null); } catch (SecurityException e) { state("蓝牙权限已关闭"); }
        }
        @Override public void onCharacteristicWriteRequest(BluetoothDevice device, int id,
            BluetoothGattCharacteristic characteristic, boolean prepared, boolean response, int offset, byte[] value) {
            // Only plain writes at offset 0 to rx from the current peer are accepted; the reply is
            // sent immediately on the callback thread and parsing is posted to the handler.
            boolean accepted = !prepared && offset == 0 && characteristic.getUuid().equals(rx) && device.equals(peer);
            if (response) try { server.sendResponse(device, id, accepted ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE, 0, null); } catch (SecurityException e) { state("蓝牙权限已关闭"); return; }
            if (accepted) handler.post(() -> feed(value));
        }
        @Override public void onNotificationSent(BluetoothDevice device, int status) {
            // Flow control: the next slice is sent only after the previous notification completes,
            // and a failed one drops the connection.
            handler.post(() -> { if (status == BluetoothGatt.GATT_SUCCESS) pump(); else fail("蓝牙回复发送失败"); });
        }
    };

    byte[] concat(byte[]... parts) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (byte[] part : parts) output.write(part);
        return output.toByteArray();
    }
    byte[] hash(byte[] data) throws Exception { return MessageDigest.getInstance("SHA-256").digest(data); }
    // Left-pads or truncates a coordinate to exactly 32 big-endian bytes.
    byte[] fixed(BigInteger value) {
        byte[] raw = value.toByteArray(); byte[] result = new byte[32];
        System.arraycopy(raw, Math.max(0, raw.length - 32), result, Math.max(0, 32 - raw.length), Math.min(raw.length, 32));
        return result;
    }
    // HKDF-SHA256 extract plus a single expand block (32 bytes of output).
    byte[] hkdf(byte[] secret, byte[] salt, String label) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        byte[] prk = mac.doFinal(secret);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        mac.update(label.getBytes(StandardCharsets.UTF_8));
        mac.update((byte) 1);
        return mac.doFinal();
    }
    String hex(byte[] data) { StringBuilder text = new StringBuilder();
        for (byte item : data) text.append(String.format(Locale.ROOT, "%02x", item & 255));
        return text.toString();
    }
    // Frames are a 4-byte big-endian length followed by UTF-8 JSON.
    void feed(byte[] chunk) {
        try {
            incoming.write(chunk); byte[] bytes = incoming.toByteArray();
            while (bytes.length >= 4) {
                int length = ByteBuffer.wrap(bytes, 0, 4).getInt();
                if (length < 1 || length > 8192) throw new Exception("非法帧长度");
                if (bytes.length < length + 4) break;
                JSONObject message = new JSONObject(new String(bytes, 4, length, StandardCharsets.UTF_8));
                // The processed frame is cut off so the loop can parse a following frame already
                // in the buffer.
                process(message); bytes = Arrays.copyOfRange(bytes, length + 4, bytes.length);
            }
            // Leftover bytes can never legitimately exceed one maximal header plus body, 4 + 8192.
            if (bytes.length > 8196) throw new Exception("接收缓冲过大");
            // Only the unconsumed tail is kept for the next write.
            incoming.reset(); incoming.write(bytes);
        } catch (Exception fault) { fail("协议/认证失败：" + fault.getMessage()); }
    }
    /**
     * Frames the JSON with a 4-byte big-endian length and starts pump only when no frame is in
     * flight, since otherwise onNotificationSent drives it.
     */
    void enqueue(JSONObject message) throws Exception {
        byte[] data = message.toString().getBytes(StandardCharsets.UTF_8);
        if (data.length > 8192) throw new Exception("消息过大");
        queue.add(ByteBuffer.allocate(data.length + 4).putInt(data.length).put(data).array());
        if (sending == null) pump();
    }
    // Sends the next 20-byte slice; the next one follows from onNotificationSent.
    void pump() {
        if (peer == null) return;
        if (sending == null || offset >= sending.length) { sending = queue.poll(); offset = 0; }
        if (sending == null) return;
        int end = Math.min(offset + 20, sending.length);
        byte[] part = Arrays.copyOfRange(sending, offset, end); offset = end;
        outgoing.setValue(part);
        // Losing the permission mid-transfer resets all session state instead of retrying.
        try { if (!server.notifyCharacteristicChanged(peer, outgoing, false)) fail("通知未排队"); } catch (SecurityException e) { state("蓝牙权限已关闭，请重新授权"); reset(); }
    }
    void process(JSONObject message) throws Exception {
        String kind = message.getString("kind");
        if (kind.equals("hello")) {
            // A hello is accepted only once per connection, only after the connect handler created
            // the key pair, and only for version 2.
            if (session != null || pair == null || message.getInt("v") != 2) throw new Exception("握手状态无效");
            byte[] key = un64(message.getString("key")), nonce = un64(message.getString("nonce"));
            // The key must be an uncompressed SEC1 point: byte 4 followed by 32-byte X and Y.
            if (key.length != 65 || key[0] != 4 || nonce.length != 32) throw new Exception("公钥格式无效");
            // Obtains the P-256 curve parameters so the raw coordinates can be turned into a
            // PublicKey for ECDH.
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec("secp256r1"));
            PublicKey peerKey = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
                new ECPoint(new BigInteger(1, Arrays.copyOfRange(key, 1, 33)), new BigInteger(1, Arrays.copyOfRange(key, 33, 65))),
                parameters.getParameterSpec(ECParameterSpec.class)));
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(pair.getPrivate()); agreement.doPhase(peerKey, true);
            byte[] secret = agreement.generateSecret();
            // Both nonces feed the salt, so each side's fresh randomness changes the derived keys
            // even with equal ECDH secrets.
            byte[] salt = hash(concat(nonce, ownNonce));
            ECPublicKey own = (ECPublicKey) pair.getPublic();
            byte[] ownEncoded = concat(new byte[]{4}, fixed(own.getW().getAffineX()), fixed(own.getW().getAffineY()));
            // The hash covers the peer key, own key, peer nonce and own nonce in that order; the
            // peer must hash the same bytes in its own order for the displayed codes to match.
            session = hex(hash(concat(key, ownEncoded, nonce, ownNonce)));
            // Each direction uses its own key; this side decrypts with the peer-to-this label and
            // encrypts with the other, and the peer swaps them.
            receiveKey = hkdf(secret, salt, "SynoNix BLE v2|ios-to-android");
            sendKey = hkdf(secret, salt, "SynoNix BLE v2|android-to-ios");
            // Dropping the key pair makes a second hello fail the state check.
            pair = null;
            // The reply hello goes out in plaintext after the keys are derived, carrying this
            // side's public point and nonce.
            enqueue(new JSONObject().put("v", 2).put("kind", "hello").put("key", b64(ownEncoded)).put("nonce", b64(ownNonce)));
            // Shows the first 12 hex digits of the session hash in groups of four for side-by-side
            // comparison.
            ui(() -> { code.setText(session.substring(0, 4) + " " + session.substring(4, 8) + " " + session.substring(8, 12)); confirm.setEnabled(true); });
            state("请当面核对两端验证码；不一致请断开"); checkpoint(); return;
        }
        // After the handshake every frame must be sealed; anything else, or a sealed frame before
        // the handshake, drops the connection.
        if (!kind.equals("sealed") || session == null) throw new Exception("握手尚未完成");
        long counter = message.getLong("seq");
        // Counters must strictly increase but may skip: with receiveSeq at 5, seq 5 is rejected, 7
        // is accepted, and a later 6 is rejected as a replay.
        if (counter <= receiveSeq || counter <= 0) throw new Exception("重复或过期数据包");
        byte[] encrypted = un64(message.getString("box"));
        // The 12-byte nonce is four zero bytes plus the big-endian counter, and the box must begin
        // with exactly it; 28 is the nonce plus the 16-byte tag with an empty ciphertext.
        byte[] nonce = ByteBuffer.allocate(12).putInt(0).putLong(counter).array();
        if (encrypted.length < 28 || !Arrays.equals(nonce, Arrays.copyOfRange(encrypted, 0, 12))) throw new Exception("nonce 不匹配");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(receiveKey, "AES"), new GCMParameterSpec(128, nonce));
        // The associated data binds the session hash, the sender's direction tag and the counter,
        // so a frame moved between sessions, directions or positions fails authentication in
        // doFinal.
        cipher.updateAAD((session + "|ios|" + counter).getBytes(StandardCharsets.UTF_8));
        JSONObject content = new JSONObject(new String(cipher.doFinal(Arrays.copyOfRange(encrypted, 12, encrypted.length)), StandardCharsets.UTF_8));
        // The counter advances only after authentication succeeds, so a forged frame cannot push
        // it forward.
        receiveSeq = counter;
        switch (content.getString("kind")) {
            case "confirm":
                // The confirm must name the same session hash, tying the user's confirmation to
                // the code they compared.
                if (!session.equals(content.getString("session"))) throw new Exception("会话不匹配");
                peerConfirmed = true; refreshReady(); break;
            case "text":
                // Texts are refused until both sides have confirmed the codes.
                if (!ownConfirmed || !peerConfirmed) throw new Exception("尚未双方确认");
                // Parsing as a UUID rejects malformed ids and normalizes the string used for
                // dedupe and acks.
                String id = UUID.fromString(content.getString("id")).toString(), text = content.getString("text");
                if (text.getBytes(StandardCharsets.UTF_8).length > 4000) throw new Exception("文字过长");
                // A duplicate id is not shown again, but an ack is still sealed so the peer stops
                // waiting.
                if (received.add(id)) { addRow("iPhone：\n" + text); record("received", id, text); }
                seal(new JSONObject().put("kind", "ack").put("id", id)); break;
            case "ack":
                // Removing the id marks the row delivered once; a repeated or unknown ack finds
                // nothing and is ignored.
                TextView sent = pending.remove(content.getString("id"));
                if (sent != null) { sent.append("\n对端已接收"); record("ack", content.getString("id"), null); } break;
            default: throw new Exception("未知消息类型");
        }
    }
    /**
     * With both confirmations, hides the code and confirm button and enables sending; until then
     * confirm stays enabled only if this side has not confirmed yet.
     */
    void refreshReady() {
        checkpoint();
        boolean done = ownConfirmed && peerConfirmed;
        ui(() -> { code.setVisibility(done ? View.GONE : View.VISIBLE);
            confirm.setVisibility(done ? View.GONE : View.VISIBLE); });
        confirm.setEnabled(!ownConfirmed); send.setEnabled(done);
        state(done ? "双方已核对 · 可输入任意文字 · BLE 会话加密实验" : "等待双方核对并点击确认");
    }
    /**
     * The counter is pre-incremented, so the first sealed frame uses 1, matching the receiver's
     * rule that counters start above 0. The box is the nonce followed by ciphertext and tag, and
     * the direction tag in the associated data mirrors the one process expects from the peer.
     * Refusing at Long.MAX_VALUE keeps the counter from wrapping to a repeated nonce.
     */
    void seal(JSONObject content) throws Exception {
        if (sendSeq == Long.MAX_VALUE) throw new Exception("请重新连接");
        long counter = ++sendSeq; byte[] nonce = ByteBuffer.allocate(12).putInt(0).putLong(counter).array();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sendKey, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD((session + "|android|" + counter).getBytes(StandardCharsets.UTF_8));
        byte[] encrypted = cipher.doFinal(content.toString().getBytes(StandardCharsets.UTF_8));
        enqueue(new JSONObject().put("kind", "sealed").put("seq", counter).put("box", b64(concat(nonce, encrypted))));
    }
    /**
     * Rows starting with the own-message prefix are right-aligned in accent colors and others
     * left-aligned; the tag set here marks real messages, so only the untagged placeholder is ever
     * cleared. The list keeps at most 200 rows by dropping the oldest, and scrolling is posted so
     * it runs after layout.
     */
    TextView addRow(String value) {
        // The untagged placeholder is removed once the first message arrives.
        boolean mine = value.startsWith("我："); if (rows.getChildCount() == 1 && !(rows.getChildAt(0).getTag() instanceof String))
            rows.removeAllViews();
        TextView row = new TextView(this);
        row.setTag("message"); row.setText(value); row.setTextSize(16);
        row.setTextColor(mine ? onAccent : foreground); row.setPadding(dp(14), dp(12), dp(14), dp(12));
        row.setBackground(shape(mine ? accent : container, 18)); row.setTextIsSelectable(true);
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
            WRAP_CONTENT, WRAP_CONTENT); parameters.gravity = mine ? Gravity.END : Gravity.START;
        parameters.setMargins(mine ? dp(42) : 0, dp(5), mine ? 0 : dp(42), dp(5)); row.setLayoutParams(parameters); rows.addView(row);
        if (rows.getChildCount() > 200) rows.removeViewAt(0);
        rows.post(() -> ((ScrollView)rows.getParent()).fullScroll(View.FOCUS_DOWN)); return row;
    }
    /**
     * Empty input or an unconfirmed session is ignored silently. The 4000 UTF-8 byte limit matches
     * the receiver's check. The row is added and registered as pending before sealing, so an ack
     * can never arrive before its entry exists.
     */
    void sendText(String text) {
        if (text.isEmpty() || !ownConfirmed || !peerConfirmed) return;
        if (text.getBytes(StandardCharsets.UTF_8).length > 4000) { state("不能超过 4000 UTF-8 字节"); return; }
        try {
            String id = UUID.randomUUID().toString();
            TextView row = addRow("我：\n" + text); pending.put(id, row);
            seal(new JSONObject().put("kind", "text").put("id", id).put("text", text));
            record("sent", id, text);
            // Input is cleared only after sealing succeeds; after 15 seconds a row still waiting
            // for its ack gets a warning line.
            input.setText(""); handler.postDelayed(() -> { TextView item = pending.get(id);
                if (item != null) item.append("\n尚未收到回执，请核对后再决定重试"); }, 15000);
        } catch (Exception fault) { state("发送未确认，保留输入：" + fault.getMessage()); }
    }
}
