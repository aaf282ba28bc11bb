// Stand-in for the runtime-permission helper library: the callback of one permission request.
package pl.tajchert.nammu;

public interface PermissionCallback {
    void permissionGranted();

    void permissionRefused();
}
