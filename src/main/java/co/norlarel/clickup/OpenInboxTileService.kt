/*
 * Tile service that only passes the action name "openInbox" to CreateTileService.
 */
package co.norlarel.clickup

class OpenInboxTileService : CreateTileService("openInbox")
