package jp.zalrirex.player;

import java.beans.SimpleBeanInfo;

/**
 * Class AppletBeanInfo is an empty bean info class.
 */
public class AppletBeanInfo extends SimpleBeanInfo
{
}
