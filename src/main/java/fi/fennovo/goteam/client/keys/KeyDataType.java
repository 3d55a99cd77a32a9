/*
 * Distinguishes the two sources of key data, clan and activity, for getLatestKeyDataForUuid.
 */
package fi.fennovo.goteam.client.keys;

enum KeyDataType {
    Clan,
    Activity;
}
