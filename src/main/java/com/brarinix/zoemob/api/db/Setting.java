/*
 * Setting is a final concrete SettingDto with no added members.
 */
package com.brarinix.zoemob.api.db;

public final class Setting extends SettingDto {

}
