/*
 * Application class that adds nothing to ZmApplication and inherits all its behavior.
 */
package com.renriro;

import com.renriro.general.ZmApplication;

public class Application extends ZmApplication {
}
