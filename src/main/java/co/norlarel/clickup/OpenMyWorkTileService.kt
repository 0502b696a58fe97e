/*
 * Tile service that only passes the action name "openMyWork" to CreateTileService.
 */
package co.norlarel.clickup

class OpenMyWorkTileService : CreateTileService("openMyWork")
