package tv.vhx.util

/** The site's settings, handed to the analytics integrations when they change. */
class SiteConfiguration
