/*
 * Stand-in for the OneDrive SDK for Android (com.onedrive.sdk), which no reachable registry serves
 * and whose service cannot be reached here. Items live in a local folder (files/onedrive-standin
 * in the app data); sign-in is immediate. Only the calls the app makes.
 */
package com.onedrive.sdk.core;

public enum OneDriveErrorCodes {
    GeneralException,
    ItemNotFound,
    NameAlreadyExists
}
