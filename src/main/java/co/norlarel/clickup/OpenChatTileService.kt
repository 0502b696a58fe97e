/*
 * Tile service that only passes the action name "openChat" to CreateTileService.
 */
package co.norlarel.clickup

class OpenChatTileService : CreateTileService("openChat")
