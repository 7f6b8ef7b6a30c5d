/*
 * Subclasses the androidx FileProvider with no changes, giving the app its own provider class.
 */
package com.taltatro.instaconnect_doctor.Utility;

public class FileProvider extends androidx.core.content.FileProvider {
}
