/*
 * Holds two constant tables, both built once when the class loads and shared as public static
 * fields: a read-only map from two-letter country codes to one LatLng point each, and an array of
 * Android package names. Nothing in this class reads either table, so their meaning comes from the
 * code that looks them up.
 */
package com.brarinix.zoemob.api.util;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class CountryCoordinates {

    /**
     * Keys are upper-case two-letter codes, and only six of them are present; Map.get with any
     * other code, a lower-case code or null returns null, so callers need their own fallback.
     */
    public final static Map<String, LatLng> coordinatesByCountry;

    static {
        // The HashMap is filled first and wrapped only at the end, so the public field never
        // refers to a map that can be written. Each LatLng takes latitude first and then
        // longitude; a negative latitude lies south of the equator and a negative longitude lies
        // west of the prime meridian.
        Map<String, LatLng> aMap = new HashMap<>();

        //Brazil
        aMap.put("BR", new LatLng(-23.561669, -46.656134));

        //US
        aMap.put("US", new LatLng(40.780918, -73.972562));

        //MX
        aMap.put("MX", new LatLng(19.433376, -99.133059));

        //AR
        aMap.put("AR", new LatLng(-34.608343, -58.371093));

        //Colombia
        aMap.put("CO", new LatLng( 4.598089, -74.076059));

        //Chile
        aMap.put("CL", new LatLng(-33.441744, -70.654029));

        // unmodifiableMap returns a read-only view; aMap is a local variable that is not kept
        // anywhere else, so the entries cannot change after this line and any put or remove on the
        // field throws UnsupportedOperationException.
        coordinatesByCountry = Collections.unmodifiableMap(aMap);
    }

    /**
     * The final keyword fixes only the array reference: because the array is public, any code can
     * still overwrite one of its elements in place. Entries are full package names that must be
     * matched exactly, case included, since neither prefixes nor patterns are used. The comma
     * after the last entry is allowed in a Java array initializer and adds no element.
     */
    public final static String[] FAKE_GPS_PACKAGES = {
            "com.incorporateapps.fakegps.fre",
            "com.lexa.fakegps",
            "com.blogspot.newapphorizons.fakegps",
            "com.fakegps.mock",
            "com.evezzon.fakegps",
            "a1brains.com.fakegps",
            "com.dixuny.fakegpsjoystick",
            "es.excellentapps.fakegpsgo",
            "com.kfn.fakegpsfree",
            "tk.kureksofts.fakegps",
            "com.lkr.fakelocation",
            "com.fakegps.joystick",
            "rah.fakegps.withjoystick",
            "com.fly.gps",
            "com.lexa.fakegpsdonate",
            "mappstreet.com.fakegpslocation",
            "org.dragonlab.joystick",
            "com.incorporateapps.fakegps",
            "com.necrobot.pokemon.fakegps",
            "com.kfn.fakegpslocation",
            "com.game.flygps",
            "maplocation.shira.com.maplocation",
            "fake.gps.withjoystick",
            "com.divi.fakeGPS",
            "com.gpscontroller.free",
            "com.lovestyle.mapwalker.android",
            "fr.sampledevb.lockito",
            "gpsjoystick.gofly",
            "bhav.gps.joystick",
            "com.idans.locationfaker",
            "com.fakegps.joystickpokemon",
            "com.pe.pokefakefree",
            "com.silentlexx.gpslock",
            "com.eclipsim.gpsstatus2",
            "tk.kureksofts.fakegpsvip",
            "com.androdiki.flygpsplus",
            "ru.gavrikov.mocklocations",
            "com.sampledeva.fakegpswalk",
            "com.PhoneMania.freefakegps",
            "org.ajeje.fakelocation",
            "pc.com.turnersark.fakegpslocations",
            "vn.pokemap.gyms2",
            "com.GPS_Faker.dsm_029.pokemonicstate",
            "com.usefullapps.fakegpslocationpro",
            "com.theappninjas.gpsjoystick",
            "com.mobidev.fakegpss",
            "com.gpscontroller",
            "com.shankarlabs.teleport",
            "br.com.th3promarketer.gpscheaterfakelocation",
            "com.kristo.fakegpspro",
            "br.com.amicompanyiii.pokemongofakegpss",
            "kr.woot0pia.gps",
            "com.icefenix.pseudogps",
            "com.iguide.flygps",
            "com.marotek.flygpsgo",
            "ait.com.locationfaker",
            "br.com.theprogps.fakegpslocation",
            "com.incorporateapps.fakegps_route",
            "com.rosteam.gpsemulator",
            "br.com.tupinikimtecnologia.fakegpslocation",
            "com.fakegps.ziwaprolocation",
            "rebondapps.fakegps.withjoystick",
            "com.mobidev.mockfakelocation",
            "com.fakegps.locationjoys",
            "vn.dwork.fakegps",
            "com.appsstartup.fakegps",
            "com.fakegps.mockfakelocation",
            "com.swaprose.mocklocation.walksimulator",
            "com.gomock.location",
            "com.blk.fakegps",
            "flygpsone.akgpr.net",
            "com.ocd.dev.gpsforger",
            "com.project.jp.fakegpsgo",
            "com.pix.gpsjoystick",
            "com.tistory.maxxgreen.app.virtuallocation",
            "com.besttoolapp.freefakegps",
            "sampledevh.locationmapSpecial",
            "br.com.th3promarketer.fakelocationgps",
            "com.delvedapps.fakegpscontroller",
            "fakegps.joystick.freenow",
            "br.com.devlabo.fakegps",
            "com.fakegpslocation.mockgps",
            "fake.gpspoke.withjoystick",
            "fakegps.kc.creations",
            "com.cxdeberry.geotag",
            "com.kfn.fakegpspro",
            "gp.com.turnersark.fakegpspro",
            "com.locationchanger",
            "com.marlon.floating.fake.location",
            "com.orsanstudio.apps.maps.fakegps",
            "jp.netart.armoving",
            "com.sampledevd.myfakegps",
            "com.bhav.fakegpsprj",
            "movegps.joy.stick",
            "com.hardust.fakegpslocationtips",
            "rah.fakegps.joystick",
            "com.pyy.fakegpsmap",
            "com.urysoft.fakegps",
            "com.orsanapps.apps.maps.fakegps",
            "aircloudteam.fake.gps",
            "pt.com.turnersark.fakegpsdoctor",
            "com.location.test",
            "com.onexsoftech.gpsroutefinder",
            "twelveproductions.fakegps",
            "com.forgottenprojects.mocklocations",
            "pt.com.turnersark.fakegps",
            "com.sampledevf.fake_gps_movement",
            "net.xnano.android.gpsfakerunning",
            "com.github.sampledeve.remotefakegps",
            "com.mydevdesk.fakegpsapp",
            "fakegpspro.kc.creations",
            "com.msl.worldtroll",
            "com.spoofme.android",
            "com.shadowtech.apps.maps.fakegps",
            "com.txyapp.smalldemo",
            "sampledevh.locationmap",
            "mg.locations.track5",
            "com.pe.pokefake",
            "net.sampledevi.apel",
            "com.sampledevc.fakegpsforpokemongo",
            "com.noad.fakegps",
            "com.greenalp.RealtimeTracker",
            "sinhhuynh.map.fakelocation",
            "fake.walking.gps.pokemon.go",
            "tinder.location.everywhere",
            "com.blk.fakegpspro",
            "com.idans.fakelocation",
            "com.snapgps.fakegps",
            "yaacode.android.gps.movegps.free",
            "gpsjoystick.gpsflyto",
            "locationchanger.pwdesign.mdo",
            "app.com.systemgpsapp.gpsgo",
            "br.com.tupinikimtecnologia.junior",
            "andypopdev.flygpsjoystick",
            "gp.com.turnersark.fakegpslocationspoofmock",
            "com.mjhdev.fakelocationfree",
            "mg.com.turnersark.fakegpsmocklocation",
            "com.sampledevg.fakegpslocation",
            "com.yemapp.gpslocationchanger",
            "br.com.devlabo.fakegpslocation",
            "heigvd.iict.gpsplayer",
            "com.kfn.flygpspro",
            "voice.gpsnavigation.gpsnavigationthattalks",
            "org.ajeje.locationspooferpro",
            "com.allinone.gpsapplciation",
            "rah.fakegps.location",
            "com.crazyapps.mobilelocationtracker",
            "fakegpslocation.kimis.creative",
            "com.yazilimnotlari.fakegpslocationnoads",
            "locationchangerpro.pwdesign.mdo",
            "com.saiwei.mocklocation",
            "br.com.fabiosistemas.rastreador",
            "de.russcity.movemygps",
            "com.yazilimnotlari.fakegpslocation",
            "com.swaprose.mocklocation.walksimulator_r2",
            "com.yazilimnotlari.pokemonsanalkonum",
            "yaacode.android.gps.movegps.premium",
            "com.changelocation",
            "de.russcity.movemygpstb",
            "com.map_demo",
            "com.lkr.fakelocationpro",
            "fakegpslocationpro.kimis.creative",
            "jp.netart.arstalking",
            "com.tim.apps.mockgps",
            "gpsflyto.gpsjoy",
            "brickstudios.gpsHack",
            "com.AndroidMania.flygpsfree",
            "googoo.android.btgps",
            "de.appsmadeingermany.gpsfakelocation",
    };

}
