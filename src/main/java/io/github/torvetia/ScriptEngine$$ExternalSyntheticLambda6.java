/*
 * A callback for ScriptDownloadPicker that holds ten values passed to its constructor. When finish
 * is called, it forwards them, together with the two strings and two flags it receives, to a
 * static method of ScriptEngine.
 */
package io.github.torvetia;

import org.json.JSONObject;

public final class ScriptEngine$$ExternalSyntheticLambda6 implements ScriptDownloadPicker.Callback {
    public final /* synthetic */ ScriptEngine f$0;
    public final /* synthetic */ ScriptEngine.Instance f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ ScriptNetwork.Cancellation f$4;
    public final /* synthetic */ JSONObject f$5;
    public final /* synthetic */ ScriptStore.Entry f$6;
    public final /* synthetic */ JSONObject f$7;
    public final /* synthetic */ String f$8;
    public final /* synthetic */ ScriptEngine.NetworkResponse f$9;

    public /* synthetic */ ScriptEngine$$ExternalSyntheticLambda6(ScriptEngine scriptEngine, ScriptEngine.Instance instance, String str, String str2, ScriptNetwork.Cancellation cancellation, JSONObject jSONObject, ScriptStore.Entry entry, JSONObject jSONObject2, String str3, ScriptEngine.NetworkResponse networkResponse) {
        this.f$0 = scriptEngine;
        this.f$1 = instance;
        this.f$2 = str;
        this.f$3 = str2;
        this.f$4 = cancellation;
        this.f$5 = jSONObject;
        this.f$6 = entry;
        this.f$7 = jSONObject2;
        this.f$8 = str3;
        this.f$9 = networkResponse;
    }

    @Override // io.github.torvetia.ScriptDownloadPicker.Callback
    public final void finish(String str, String str2, boolean z, boolean z2) {
        ScriptEngine.$r8$lambda$qP8jNABzyZI9hWYJSDMQPh_DIDs(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, str, str2, z, z2);
    }
}
