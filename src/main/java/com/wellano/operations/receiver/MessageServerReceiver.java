/*
 * Receives message broadcasts from the push SDK, parses their text into a PushMessage and acts on
 * its type. Type 0 posts a system notification, type 1 re-broadcasts title and text inside the app
 * to show a dialog, and type 2 treats the object type as an event name that triggers a data reload
 * or a post on the EventDispatcher. Unparsable payloads are dropped silently, and unknown types or
 * event names do nothing.
 */
package com.wellano.operations.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.wellano.operations.R;
import com.wellano.operations.api.OidCallbacks;
import com.wellano.operations.api.UserInfoCallbacks;
import com.wellano.operations.api2.LoginManager;
import com.wellano.operations.api2.OilStationRepository;
import com.wellano.operations.model.MessageId;
import com.wellano.operations.model.login.UserInfo;
import com.wellano.operations.model.oid.OidInfo;
import com.wellano.operations.receiver.message.PushMessage;
import com.pelmelin.support.event.EventDispatcher;
import com.pelmelin.support.notification.NotificationHelper;

public class MessageServerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any other action reaching this receiver is ignored.
        if(intent.getAction().equals("cn.jpush.android.intent.MESSAGE_RECEIVED")){
            Bundle bundle = intent.getExtras();
            String content = bundle.getString("cn.jpush.android.MESSAGE");
            // A missing or empty message body is dropped before parsing.
            if(content == null || content.isEmpty()){
                return;
            }

            // Parse errors from Gson and from the PushMessage constructor are RuntimeExceptions,
            // so this catch discards a malformed message without crashing the receiver.
            try {
                PushMessage message = new PushMessage(content);
                dispatchMessage(context, message);
            } catch (RuntimeException e){
            }

        }

    }


    private void dispatchMessage(Context context, PushMessage message){
        // Only types 0, 1 and 2 are handled; any other value falls through the switch.
        switch (message.getMessageType()){
            case 0:
                // 通知栏Notification
                String pushMessageTitle = message.getTitle();
                String pushMessageContent = message.getContent();

                NotificationHelper helper = new NotificationHelper(context);
                helper.setContentTitle2(pushMessageTitle);
                helper.setContentText2(pushMessageContent);
                helper.setChannelId("通知");
                helper.setChannelName("通知");
                helper.setIntent(new Intent());
                helper.setSmallIcon2(R.mipmap.ic_launcher);
                helper.show(1);

                break;
            case 1:
                // 动态创建Dialog
                String title = message.getTitle();
                String msg = message.getContent();

                // setPackage limits delivery to this app's receivers; whatever shows the dialog
                // must listen for this action and read the same two extra keys.
                Intent createDialgIntent = new Intent("MessageServerReceiver::CreateDialog");
                createDialgIntent.setPackage(context.getPackageName());
                createDialgIntent.putExtra("MessageServerReceiver::Dialog->title", title);
                createDialgIntent.putExtra("MessageServerReceiver::Dialog->msg", msg);
                context.sendBroadcast(createDialgIntent);

                break;
            case 2:
                // 事件
                
                String event = message.getObjectType();
                // For events, the object type carries the event name, for example
                // "UpdateOrderState".
                handleUpdate(context, event, message);
                
                break;
        }
    }

    private void handleUpdate(Context context, String event, PushMessage message){

        // Names are matched exactly and case-sensitively.
        if(event.equals("UpdateUserInfo")){
            // 用户信息更新，需要重新登录
            if(UserInfo.UserLoginInfo.getCacheData() != null) {
                // Logs in again with the cached phone and password; the callback posts
                // UPDATE_USERINFO whatever result code comes back, and nothing happens when no
                // login is cached.
                LoginManager.getInstance().login(
                        UserInfo.UserLoginInfo.getCacheData().phone,
                        UserInfo.UserLoginInfo.getCacheData().password,
                        new UserInfoCallbacks.UserInfoCallback() {
                    @Override
                    public void onUserInfoResult(int code, String msg, UserInfo userInfo) {
                        EventDispatcher.getInstance().post(MessageId.UPDATE_USERINFO);
                    }
                });
            }
        } else if(event.equals("UpdateOidInfo")){
            // 用户的加油站信息更新，需要重新请求加油站信息
            if(UserInfo.getInstance() != null && !UserInfo.getInstance().getOil_id().isEmpty()){
                // The reload is skipped when there is no user or the user has no oil station id.
                OilStationRepository.getInstance().loadOilStation(UserInfo.getInstance().getOil_id(), new OidCallbacks.OidInfoCallback() {
                    @Override
                    public void onOidInfoLoaded(OidInfo oidInfo) {
                        // Both events are posted once the station info loads, user info first.
                        EventDispatcher.getInstance().post(MessageId.UPDATE_USERINFO);
                        EventDispatcher.getInstance().post(MessageId.UPDATE_OIDINFO);
                    }
                });
            }
        } else if(event.equals("UpdateOrderState")){
            // 订单状态更新，附带对象ID
            String dtid = message.getObjectId();
            // The order id goes with the event so listeners can tell which order changed.
            EventDispatcher.getInstance().post(MessageId.UPDATE_ORDER, dtid);
        } else if(event.equals("UpdateEquipment")){
            // 加油站的设备信息更新，需要重新请求设备相关资料
            EventDispatcher.getInstance().post(MessageId.UPDATE_EQUIPMENT);
        }

    }

}
