package com.garvirio.android.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.lifecycle.Observer;

import com.garvirio.beta.R;

import java.util.ArrayList;

import app.model.Conversation;
import app.model.Token;
import app.attachment.ExportResult;
import app.listeners.DialogDismissListener2;
import app.core.ActionType;

public final class ActivityObserver implements Observer {
 public final int kind;
 public final BaseFragmentActivity activity;

 @Override // androidx.lifecycle.Observer
 public final void onChanged(Object obj) {
  int kind = this.kind;
  boolean hasItems = true;
  switch (kind) {
   case 0:
    CallProgressActivity.onStatusChanged((CallProgressActivity) this.activity, (Boolean) obj);
    return;
   case 1:
    ContactSelectorActivity_.openConversation((ContactSelectorActivity_) this.activity, (Conversation) obj);
    return;
   case 2:
    FavoriteMessagesActivity favoriteMessagesActivity = (FavoriteMessagesActivity) this.activity;
    ArrayList messages = (ArrayList) obj;
    favoriteMessagesActivity.messages.clear();
    favoriteMessagesActivity.messages.addAll(messages);
    favoriteMessagesActivity.keyProvider.buildIndex();
    favoriteMessagesActivity.adapter.notifyDataSetChanged();
    int size = favoriteMessagesActivity.messages.size();
    if (size > 0) {
     favoriteMessagesActivity.recyclerView.scrollToPosition(size - 1);
    }
    if (messages.size() <= 0) {
     hasItems = false;
    }
    ViewSwitcher viewSwitcher = (ViewSwitcher) favoriteMessagesActivity.findViewById(R.id.favoriteMessages_view_switcher);
    if (hasItems) {
     if (viewSwitcher.getCurrentView().getId() != R.id.favorite_messages_recycler_view) {
      viewSwitcher.showNext();
      return;
     }
     return;
    } else if (viewSwitcher.getCurrentView().getId() != R.id.favorite_messages_empty_view) {
     viewSwitcher.showNext();
     return;
    } else {
     return;
    }
   case 3:
    GroupInfoActivity groupInfoActivity = (GroupInfoActivity) this.activity;
    Token token = (Token) obj;
    int groupFlag = GroupInfoActivity.DEFAULT_FLAG;
    groupInfoActivity.getClass();
    Intent intent = new Intent(groupInfoActivity, ContactSelectorActivity_.class);
    Bundle bundle = new Bundle();
    bundle.putSerializable("actionType", ActionType.ADD_GROUP_CONTACT);
    bundle.putLong("id", token.getExpiry());
    bundle.putString("name", token.getLabel());
    bundle.putInt("allowUsers", token.getCode());
    intent.putExtras(bundle);
    groupInfoActivity.startActivity(intent);
    return;
   case 4:
    MediaListActivity mediaListActivity = (MediaListActivity) this.activity;
    ExportResult exportResult = (ExportResult) obj;
    int mediaMode = MediaListActivity.MODE_NONE;
    mediaListActivity.getClass();
    int code = exportResult.getCode();
    if (code != 0) {
     if (code != 1) {
      if (code != 2) {
       if (code != 3) {
        if (code == 4) {
         AlertDialog.Builder builder = new AlertDialog.Builder(mediaListActivity, R.style.DefaultAlertDialogTheme);
         builder.setMessage(R.string.EXTERNAL_SAVE_NOT_ENABLED_FROM_SERVER);
         builder.setCancelable(false);
         builder.setPositiveButton(R.string.QTN_OK, new DialogDismissListener2(4));
         builder.show();
         return;
        }
        return;
       }
       AlertDialog.Builder existsBuilder = new AlertDialog.Builder(mediaListActivity, R.style.DefaultAlertDialogTheme);
       existsBuilder.setTitle(mediaListActivity.getString(R.string.FILE_EXISTS_TITLE));
       existsBuilder.setMessage(mediaListActivity.getString(R.string.FILE_EXISTS_TEXT));
       DialogClickListener2 dialogClickListener2 = new DialogClickListener2(3, mediaListActivity, exportResult);
       existsBuilder.setPositiveButton(mediaListActivity.getString(R.string.YES), dialogClickListener2);
       existsBuilder.setNegativeButton(mediaListActivity.getString(R.string.NO), dialogClickListener2);
       existsBuilder.show();
       return;
      }
      Toast.makeText(mediaListActivity, mediaListActivity.getString(R.string.FILE_NOT_SAVED), 1).show();
      return;
     }
     Toast.makeText(mediaListActivity, mediaListActivity.getString(R.string.FILE_SAVED_SUCCESSFULLY), 1).show();
     return;
    }
    Toast.makeText(mediaListActivity, mediaListActivity.getString(R.string.GENERIC_ERROR), 1).show();
    return;
   default:
    SplashScreenActivity splashScreenActivity = (SplashScreenActivity) this.activity;
    String status = (String) obj;
    int splashMode = SplashScreenActivity.MODE_NONE;
    splashScreenActivity.getClass();
    status.getClass();
    if (!status.equals("INIT_PBE_KO")) {
     return;
    }
    Intent createIntent = BaseFragmentActivity.createIntent(splashScreenActivity, CryptoErrorPopupActivity.class);
    splashScreenActivity.startActivity(createIntent);
    return;
  }
 }

 public ActivityObserver(BaseFragmentActivity baseFragmentActivity, int i) {
  this.kind = i;
  this.activity = baseFragmentActivity;
 }
}
