/*
 * Empty activity subclass with no behaviour of its own.
 */
package com.fenlaza.aria;

import androidx.appcompat.app.AppCompatActivity;

public class PushNotificationsHelper extends AppCompatActivity {
}
