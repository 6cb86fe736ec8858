/*
 * Requests a gift redemption code and shows a code in a copy dialog. requestGiftCode reads the
 * stored user id and builds a GetGiftCode request for Post.aspx with plain ApiResponse as the
 * reply type. It then passes that request and a new GiftCodeTask to RequestManager.startTask.
 * showCopyCodeDialog works on its own: it puts the code in an editable field with close and copy
 * buttons. Both buttons write a field named mShowing, found by reflection on the dialog's
 * superclass, after their click.
 */
package cn.raltelio.market.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import java.lang.reflect.Field;

import cn.raltelio.market.helper.AppPreferences;
import cn.raltelio.market.response.GiftCodeTask;
import cn.raltelio.market.util.dialog.DeviceUtils;
import cn.raltelio.market.util.dialog.MessageUtil;
import cn.raltelio.market.util.http.request.ApiRequest;
import cn.raltelio.market.util.http.request.ApiResponse;
import cn.raltelio.market.util.http.request.RequestManager;

/**
 * 请求兑换码
 */
public class GiftCodeRequest extends ApiRequest {

    public GiftCodeRequest(Class<? extends ApiResponse> responseClass, String userId, int giftId) {
        this.responseClass = responseClass;
        path = "Post.aspx";

        params.put("Act", "GetGiftCode");
        params.put("GiftId", "" + giftId);
        params.put("UserId", "" + userId);
    }

    public static void requestGiftCode(final Context context, int giftId) {
        // Whatever getUserId returns is concatenated into UserId, so a null id would be sent as
        // "null".
        String userId = AppPreferences.getUserId(context);
        GiftCodeRequest giftCodeRequest = new GiftCodeRequest(ApiResponse.class, userId, giftId);

        RequestManager.startTask(context, giftCodeRequest, new GiftCodeTask());
    }

    public static void showCopyCodeDialog(final Context context, String code) {
        // An EditText holds the code instead of a plain message, so the user can select or change
        // it; the copy button reads the field's current text, not the original code.
        final EditText input = new EditText(context);
        input.setText(code);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("复制兑换码")
                .setView(input)
                .setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int e) {
                        try {
                            // getSuperclass() is used because the field is looked up on the parent
                            // of the runtime dialog class. If it is absent there,
                            // NoSuchFieldException is only printed and the handler ends.
                            Field field = dialogInterface.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            // 将mShowing变量设为true，使对话框可以关闭
                            field.set(dialogInterface, true);
                        } catch (NoSuchFieldException e1) {
                            e1.printStackTrace();
                        } catch (IllegalArgumentException e1) {
                            e1.printStackTrace();
                        } catch (IllegalAccessException e1) {
                            e1.printStackTrace();
                        }
                    }
                });
        // Copy uses the current text of the input, so any edits made in the dialog are what reach
        // both the clipboard and the toast.
        builder.setPositiveButton("复制", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 复制文本到设备剪贴板
                DeviceUtils.copyToClipboard(context, input.getText().toString());
                MessageUtil.showToast(context, "复制兑换码成功:" + input.getText().toString());

                try {
                    // Uses the same reflective lookup as the close button but writes false. A
                    // failed lookup is only printed and comes after the copy and toast, which have
                    // already happened.
                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    // 将mShowing变量设为false，使对话框点击后不关闭
                    field.set(dialog, false);

                } catch (NoSuchFieldException e1) {
                    e1.printStackTrace();
                } catch (IllegalArgumentException e1) {
                    e1.printStackTrace();
                } catch (IllegalAccessException e1) {
                    e1.printStackTrace();
                }
            }
        });
        builder.show();
    }

}
