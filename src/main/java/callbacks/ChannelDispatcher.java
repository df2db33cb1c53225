/*
 * Maps each Flutter method-channel call name to one MainActivity member, pulling named arguments
 * out of the MethodCall and passing them on as they are. Members that return a value answer
 * success with it, void ones answer success(null) only after they return, and a name not listed
 * answers notImplemented. Exceptions split into two error codes: UNKNOWN_SOURCES for the missing
 * install grant and NATIVE_ERROR for any other, each carrying the exception message and no
 * details.
 */
package callbacks;

import co.id.belrevex.nitronet_mobile.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import update.UnknownSourcesException;

/**
 * Runs each channel call as the MainActivity method of the same name and answers through result.
 * downloadUpdate, performGatewayRequest and requestIntegrityVerdict answer through result
 * themselves. A thrown exception becomes an error answer and never reaches the host.
 */
public final class ChannelDispatcher implements MethodChannel.MethodCallHandler {
    /**
     * Every instance call goes to this one activity; only requestIntegrityVerdict is reached
     * statically.
     */
    private final MainActivity activity;

    public ChannelDispatcher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            switch (call.method) {
                case "getDevicePublicKey":
                    result.success(activity.getDevicePublicKey());
                    break;
                case "signWithDeviceKey":
                    result.success(activity.signWithDeviceKey(call.argument("nonce")));
                    break;
                case "prepareUpdateApkPath":
                    result.success(activity.prepareUpdateApkPath());
                    break;
                case "downloadUpdate":
                    // The cast is unchecked, so arguments that are not a Map throw here and answer
                    // NATIVE_ERROR; this branch sends no answer of its own because downloadUpdate
                    // owns result.
                    activity.downloadUpdate((Map) call.arguments, result);
                    break;
                case "getApkPackageInfo":
                    result.success(MainActivity.buildPackageInfoMap(activity.getApkPackageInfo(call.argument("path"))));
                    break;
                case "installApk":
                    activity.installApk(call.argument("path"));
                    // Reached only if installApk returned, so a throw gets the error answer
                    // instead and result is answered once.
                    result.success(null);
                    break;
                case "savePendingCrash":
                    activity.savePendingCrash(call.argument("source"), call.argument("errorType"), call.argument("fingerprint"));
                    result.success(null);
                    break;
                case "getPendingCrashes":
                    result.success(activity.getPendingCrashes());
                    break;
                case "removePendingCrash":
                    activity.removePendingCrash(call.argument("crashId"));
                    result.success(null);
                    break;
                case "collectDeviceIntegrity":
                    result.success(activity.collectDeviceIntegrity());
                    break;
                case "requestIntegrityVerdict":
                    MainActivity.requestIntegrityVerdict(call.argument("requestHash"), result);
                    break;
                case "performGatewayRequest":
                    activity.performGatewayRequest((Map) call.arguments, result);
                    break;
                default:
                    result.notImplemented();
            }
        } catch (UnknownSourcesException exception) {
            // Must come before the general catch, which would otherwise take this exception too.
            result.error("UNKNOWN_SOURCES", exception.getMessage(), null);
        } catch (Exception exception) {
            result.error("NATIVE_ERROR", exception.getMessage(), null);
        }
    }
}
