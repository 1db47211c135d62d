/*
 * Decides before registration whether the user may register, based on an age bracket. A choice
 * already stored by AgeInfoStore is used directly. Otherwise the model fetches the bracket list, a
 * non-cancelable dialog lets the user pick, and the pick is saved so later checks skip both the
 * fetch and the dialog. Adults go on to registration and minors get a failure message. A fetch
 * error, a parse error or an empty list also sends the user on to registration. Every outcome goes
 * through a view that may be detached, so each call null-checks it.
 */
package com.wellevex.platform.presenter;

import android.app.Activity;
import android.os.Bundle;

import com.wellevex.common.utils.LogUtils;
import com.wellevex.platform.R;
import com.wellevex.platform.bean.AgeInfo;
import com.wellevex.platform.model.AccountModel;
import com.wellevex.platform.model.ResultCallback;
import com.wellevex.platform.util.AgeInfoStore;
import com.wellevex.platform.util.StringResolver;
import com.wellevex.platform.view.AgeCheckView;
import com.wellevex.platform.view.AgeGateDialog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AgeCheckPresenter {
    private AgeCheckView view;
    private AccountModel repository;
    /**
     * The activity is the context for the store, the model and the dialog.
     */
    private Activity activity;

    public AgeCheckPresenter(Activity activity) {
        this.activity = activity;
    }

    public void setView(AgeCheckView view) {
        this.view = view;
    }

    public void detachView() {
        this.view = null;
    }

    public void checkAge() {
        AgeInfo info = AgeInfoStore.loadAgeInfo(activity);
        if (info != null) {
            LogUtils.d("已经有年龄信息，不需要再检查年龄弹框信息");
            if (info.isAdult()) {
                goRegister();
            } else {
                showRegisterFailure(StringResolver.getInstance().getString(R.string.wellevex_cant_register_tips));
            }
            return;
        }
        // The model is created only when a fetch is first needed, and later calls reuse it.
        if (repository == null) {
            repository = new AccountModel(activity);
        }
        if (view != null) {
            view.showLoading("");
        }
        repository.fetchAgeInfo(new ResultCallback() {
            @Override
            public void onSuccess(Bundle data) {
                if (view != null) {
                    view.hideLoading();
                }
                // The bracket list arrives as a JSON array string. Text that does not parse as an
                // array throws JSONException, and the catch below goes to registration anyway.
                String ageInfoStr = data.getString("age_info");
                try {
                    JSONArray array = new JSONArray(ageInfoStr);
                    showAgeDialog(AgeInfo.formatList(array));
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtils.e("Acme-出现异常，但是先跳到注册界面");
                    goRegister();
                }
            }

            @Override
            public void onFailure(String msg) {
                if (view != null) {
                    view.hideLoading();
                }
                LogUtils.e("Acme-获取年龄信息失败，但是先跳到注册界面");
                goRegister();
            }
        });
    }

    private void showAgeDialog(List<AgeInfo> list) {
        // formatList never returns null, but an array of non-objects gives an empty list, which
        // also skips the dialog.
        if (list == null || list.isEmpty()) {
            LogUtils.d("服务器没配置，直接去注册");
            goRegister();
            return;
        }
        AgeGateDialog dialog = new AgeGateDialog(activity, list);
        // Without a cancel option, the flow can only continue through onConfirm.
        dialog.setCancelable(false);
        dialog.setOnConfirmListener(new AgeGateDialog.OnAgeConfirmListener() {
            @Override
            public void onConfirm(AgeInfo info) {
                LogUtils.d("用户选择了：" + info.toJson());
                // The choice is saved before branching, so a minor's choice also sticks: every
                // later checkAge shows the failure message again without a fetch.
                AgeInfoStore.saveAgeInfo(activity, info);
                if (info.isAdult()) {
                    goRegister();
                } else {
                    showRegisterFailure(StringResolver.getInstance().getString(R.string.wellevex_cant_register_tips));
                }
            }
        });
        dialog.show();
    }

    /**
     * Does nothing when the view is detached.
     */
    private void goRegister() {
        if (view != null) {
            view.goRegister();
        }
    }

    private void showRegisterFailure(String msg) {
        if (view != null) {
            view.goRegisterFailure(msg);
        }
    }
}
