// Stand-in for the FallenCovenant API's FormService: a plug-in that gives players monster forms
// registers one through Bukkit's services manager.
package com.fallenserver.fallencovenant.api.service;

import java.util.UUID;

public interface FormService {
    boolean isMonster(UUID player);
}
