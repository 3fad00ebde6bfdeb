package com.example.frotaconnect.stubs;

// Stand-in do Google Play services (o serviço de localização do aparelho), ausente aqui: o
// FusedLocationProviderClient responde getLastLocation com a última posição do LocationManager.

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class ShadowLocationServices {

    @Implementation
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return cliente(activity);
    }

    @Implementation
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return cliente(context);
    }

    private static FusedLocationProviderClient cliente(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, metodo, args) -> {
                    switch (metodo.getName()) {
                        case "getLastLocation": return Tasks.forResult(ultimaPosicao(lm));
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "FusedLocationProviderClient(LocationManager)";
                        // Every other client call, such as requestLocationUpdates, throws here,
                        // unlike Play services, whose client supports them.
                        default: throw new UnsupportedOperationException(metodo.getName());
                    }
                });
    }

    /** A posição mais recente que algum provedor do aparelho conhece, ou null. */
    private static Location ultimaPosicao(LocationManager lm) {
        Location melhor = null;
        for (String provedor : lm.getAllProviders()) {
            Location l = lm.getLastKnownLocation(provedor);
            if (l != null && (melhor == null || l.getTime() > melhor.getTime())) melhor = l;
        }
        return melhor;
    }
}
