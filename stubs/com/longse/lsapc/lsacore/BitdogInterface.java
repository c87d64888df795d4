/*
 * Stand-in for the account service SDK (com.longse.lsapc.lsacore), whose sign-in/account server
 * can't be had here. exec checks a command's JSON body at once, then answers it on the main thread
 * through EventBus, from accounts, codes and profile values kept in memory. A verification code
 * goes to the log (KLog) instead of a mail or a text message.
 */
package com.longse.lsapc.lsacore;

import android.os.Handler;
import android.os.Looper;

import com.longse.lsapc.lsacore.mode.Result;
import com.longse.lsapc.lsacore.sapi.log.KLog;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class BitdogInterface {
    private static final BitdogInterface INSTANCE = new BitdogInterface();
    /** The fields of each command's JSON body; the first is the account or the profile value. */
    private static final Map<Integer, String[]> FIELDS = new HashMap<>();

    static {
        FIELDS.put(4009, new String[]{"user_name"});//注册邮箱验证码
        FIELDS.put(40091, new String[]{"user_name"});//注册短信验证码
        FIELDS.put(2021, new String[]{"username", "password", "code"});//注册
        FIELDS.put(2022, new String[]{"username"});//找回密码邮箱验证码
        FIELDS.put(20220, new String[]{"username"});//找回密码短信验证码
        FIELDS.put(2023, new String[]{"user_name", "password", "code"});//设置新密码
        FIELDS.put(2024, new String[]{"nick_name"});
        FIELDS.put(2025, new String[]{"real_name"});
        FIELDS.put(20252, new String[]{"email_addr"});
        FIELDS.put(20251, new String[]{"phone_number"});
        FIELDS.put(2029, new String[]{"file_path"});//头像
    }

    private final Map<String, Object> data = new HashMap<>();
    private final Random random = new Random();

    public static BitdogInterface getInstance() {
        return INSTANCE;
    }

    /**
     * Returns 0 when the command is accepted, and later posts its reply; a command it doesn't know,
     * or a body without the command's fields, is refused at once and nothing is sent.
     */
    public Result exec(int cmd, String json, int flag) {
        String[] fields = FIELDS.get(cmd);
        if (fields == null) {
            return new Result(cmd, -1, "unknown command");
        }
        JSONObject body;
        try {
            body = new JSONObject(json);
            for (String field : fields) {
                body.getString(field);
            }
        } catch (JSONException e) {
            return new Result(cmd, -1, e.getMessage());
        }
        final Result reply = answer(cmd, body.optString(fields[0]), body);
        post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(reply);
            }
        }, 3);
        return new Result(cmd, 0, null);
    }

    private Result answer(int cmd, String name, JSONObject body) {
        String account = "account:" + name;
        switch (cmd) {
            case 4009:
            case 40091:
                return data.containsKey(account) ? refuse(cmd, "account already registered")
                        : sendCode(cmd, "register_code:" + name);
            case 2022:
            case 20220:
                return data.containsKey(account) ? sendCode(cmd, "reset_code:" + name)
                        : refuse(cmd, "no such account");
            case 2021:
                if (data.containsKey(account)) {
                    return refuse(cmd, "account already registered");
                }
                return setPassword(cmd, account, body, "register_code:" + name);
            case 2023:
                return setPassword(cmd, account, body, "reset_code:" + name);
            case 2029:
                if (!new File(name).isFile()) {
                    return refuse(cmd, "no such file");
                }
            default://资料: 2024, 2025, 20252, 20251, 2029
                if (name.isEmpty()) {
                    return refuse(cmd, "empty value");
                }
                data.put("profile:" + FIELDS.get(cmd)[0], name);
                return new Result(cmd, 0, null);
        }
    }

    private Result sendCode(int cmd, String key) {
        String code = String.format("%06d", random.nextInt(1000000));
        data.put(key, code);
        KLog.getInstance().d("%s: %s", key, code).print();
        return new Result(cmd, 0, null);
    }

    private Result setPassword(int cmd, String account, JSONObject body, String codeKey) {
        if (!body.optString("code").equals(data.get(codeKey))) {
            return refuse(cmd, "wrong verification code");
        }
        data.put(account, body.optString("password"));
        return new Result(cmd, 0, null);
    }

    private Result refuse(int cmd, String reason) {
        return new Result(cmd, 1, reason);
    }

    /**
     * 3: runs the task on the main thread, the one value the screens pass.
     */
    public void post(Runnable runnable, int thread) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public Object getData(String key) {
        return data.get(key);
    }

    public void putData(String key, Object value) {
        data.put(key, value);
    }
}
